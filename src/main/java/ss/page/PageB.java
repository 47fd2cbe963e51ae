/*
 * Serializable description of one page: names, page-kind flags, sizes and slots per row. PageServ
 * finds entries in AppB.pageMap by component id and returns their width and height.
 */
package ss.page;

import java.io.Serializable;

public class PageB implements Serializable{
	private static final long serialVersionUID = -8772311531866261104L;
	
	public String biz;
	public String objName;
	public boolean isEnv=false;
	public boolean isInfo=false;	//是否看info页面
	public boolean isInp=false;		//是否录入页面
	public boolean bySys=false;		//是否是系统程序
	public boolean isHomep=false;		//是否home页面
	public boolean isSitep=false;		//是否是site页面
	public String mdName;
	public String name;
	public String md5Name;
	public String desc;
	public int width=0;
	public int height=0;
	public int fixHeight=0;
	public int rowNumPer=0;		//每行显示槽位数
}

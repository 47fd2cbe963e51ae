/*
 * Runtime view of a menu item for display. It holds the name, parent, descriptions, device, group,
 * entry and exit service codes, layout sizes and tree flags. The constructor sets only four of
 * these fields. The rest keep their defaults: isDlg and hasFithParm are false and isLeaf is true.
 */
package ss.menu;

public class MenuRunB {

	public String name;
	public String parentName;
	public String desc;

	public String playDesc;

	/**
	 * 支持的终端
	 */
	public int dev;
	public MenuCatE grpE;
	public String playFilter;

	/**
	 * 入口svr编码
	 */
	public String servName;

	/**
	 * 入口参数
	 */
	public String servParm;

	/**
	 * 出口svr编码
	 */
	public String dest;

	public boolean isDlg = false;

	/**
	 * 业务名
	 */
	public String bizName;

	public String bizDesc;

	public String url;

	/**
	 * The size fields are Integer, so an unset size stays null instead of 0.
	 */
	public Integer width;
	public Integer height;
	public Integer minHeight;
	public Integer maxHeight;
	public Integer fixHeight;

	public boolean titlePlayable;

	public String app;

	public boolean isRoot;

	/**
	 * An item counts as a leaf until code sets this to false.
	 */
	public boolean isLeaf = true;

	// 深度
	public int levelNo;

	public String title;

	public String tplj;

	/**
	 * 提示
	 */
	public String tip;

	public String rowType;

	public Integer rowHeight;

	public boolean hasFithParm = false;


	/**
	 * The dispDesc argument is stored in playDesc.
	 */
	public MenuRunB(String name, String parentName, String desc, String dispDesc) {
		this.name = name;
		this.parentName = parentName;
		this.desc = desc;
		this.playDesc = dispDesc;
	}

}

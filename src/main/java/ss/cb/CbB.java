package ss.cb;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import ss.db.SqlB;
import ss.obj.ObjB;
import ss.serv.ServB;

/**
 * 码表对象
 * <p>
 * 码表是一种对某些缺乏变化但是经常访问的数据的简化的应急数据结构，是可缓存对象。
 * 码表可以直接含有数据，也可通过横向支撑对象或SQL获取数据。
 */
public class CbB implements Serializable {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 6241656152584918369L;

	/**
	 * 码表名称
	 */
	public String name;
	
	/**
	 * 码表描述
	 */
	public String desc;

	/**
	 * 是否缓存
	 */
	public boolean cacheable = false;

	/**
	 * 代理服务
	 */
	public ServB serv = null;

	/**
	 * 最新码表定义名，并用以寻址
	 */
	public String cfgName = null;

	/**
	 * 选项表
	 */
	public Map<String, String> optMap = null;

	/**
	 * 补充信息表
	 */
	public Set<String> tipSet = null;

	/**
	 * 横向支撑类名
	 */
	public String objName = null;

	/**
	 * 横向支撑对象
	 */
	public ObjB transObj = null;
	/**
	 * 转换码表（自定义SQL码表的id字段翻译成mc字段需要有一个转换码表）
	 */
	public CbB transCb = null;
	/**
	 * 穿透的关联码表（如CB001，获取name:valueMember，desc:displayMember）
	 */
	public String transCfg = null;

	/**
	 * 码表是否SQL码表的转换
	 */
	public boolean isSqlTrans = false;

	/**
	 * 纵向支撑SQL
	 */
	public SqlB sql = null;

	/**
	 * 代码字段名，SQL第一字段，如jdtz
	 */
	public String codeFieldName = null;

	/**
	 * 描述字段名，如mc1
	 */
	public String descFieldName = null;

	/**
	 * 指标值绑定字段，如ksNum
	 */
	public String tipFieldName = null;

	/**
	 * 数据要用名字来定位时用此源码表，通过name定位描述
	 */
	public String nameCbName = null;
}

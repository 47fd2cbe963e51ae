package ss.auth;

/**
 * 数据权限常量
 */
public class RauthC {	
	/**无权限 */
	public static final int RAUTH_no = 0;
	/**只读 */
	public static final int RAUTH_play = 1;
	/**可修改 */
	public static final int RAUTH_chg = 2;
	
	/** 范围值.(zg.zgfwm)全公司 */	
	public static final int RAUTH_allScope = 1;
	/** 范围值.(zg.zgfwm)本部门内 */	
	public static final int RAUTH_deptScope = 51;
}

/*
 * Holds one user's runtime profile as public mutable fields with a few getters. Identity, person,
 * unit, department and post data sit beside login state such as error count and last login time.
 * Fields typed Long or Integer may be null, while the primitive ones default to zero or false.
 */
package ss.user;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * 用户运行BO.
 */
public class UserRunB {

	public String skinDir;

	/**
	 * Starts true, so the tip sound plays until something clears the flag.
	 */
	public boolean tipPlayable = true;  // 提示音播放标记
	
	public long ryid;
	
	public String ryh;
	
	public String xm;
	
	public Integer xbm;
	
	public Date csrq;
	
	public String yszwj;
	
	public String zjzwj;

	public int rylbm; // 人员类别码
	
	public Long dwid;
	
	public Long bmid;

	/**
	 * Set to null explicitly; unlike gwid and ryid it can stay null when no value is assigned.
	 */
	public Long bjid = null;
	
	public long gwid;
	// 是否是根机构负责人	
	public boolean isRootHead = false;

	public String aolToken;
	
	public String zh;
	
	public String mm;
	
	/**
	 * Begins at zero for each new instance.
	 */
	public int dlcwcs = 0; // 登入错误次数
	
	/**
	 * java.sql types are used here and for csrq, so values come straight from JDBC without
	 * conversion.
	 */
	public Timestamp scdlsj; // 上次登入时间
	
	public String pfm; //终端名字
	
	public String getSkinDir() {
		return skinDir;
	}

	public String getYszwj() {
		return yszwj;
	}

	public String getZjzwj() {
		return zjzwj;
	}

	public Long getDwid() {
		return dwid;
	}

	public Long getBmid() {
		return bmid;
	}

	public Long getBjid() {
		return bjid;
	}

    public int getRylbm() {
      return rylbm;
    }

    public long getRyid() {
        return ryid;
      }
    
  	public String getRyh() {
		return ryh;
	}

	public String getXm() {
		return xm;
	}

	public String getZh() {
		return zh;
	}
}

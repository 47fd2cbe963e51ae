package base.po;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

/**
 * Row object for table "ry" (人员), keyed by ryid.
 */
public class RyPo extends Po {
	@Override
	public long rdIdVal() {
		// Generic code reads and writes the key only through rdIdVal and wrIdVal, so these must
		// stay tied to ryid.
		return ryid;
	}
	@Override
	public void wrIdVal(long id) {
		this.ryid=id;
	}
	public RyPo() {
		// Map.ofEntries gives an unmodifiable map, so a subclass that adds columns must copy it
		// first. Code 4 is used for the primitive key, and 5 for the Long that may be null.
		fieldTypeMap = Map.ofEntries(entry("ryid", 4), entry("rylbm", 2), entry("zh", 1), entry("bmid", 5));
		tabName="ry";
		idName="ryid";
	}

    private long ryid;
    /**
     * 人员类别码，如 1100、1200 不参与替换，3110 为安保人员
     */
    private int rylbm;
    private String zh;
    /**
     * bmid is Long with code 5, so a person without a department carries null.
     */
    private Long bmid;

    public long getRyid() {
        return this.ryid;
    }

    public void setRyid(long id) {
        this.ryid = id;
    }

    public int getRylbm() {
        return this.rylbm;
    }

    public void setRylbm(int m) {
        this.rylbm = m;
    }

    public String getZh() {
        return this.zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public Long getBmid() {
        return this.bmid;
    }

    public void setBmid(Long id) {
        this.bmid = id;
    }
}

/*
 * Holds one grcd row for the Po base class, keyed by grcdid, which rdIdVal and wrIdVal read and
 * write. grcdmbid and sjgrcdid are boxed Long values, so they stay null until set. The primitive
 * fields start at 0 or at the defaults given below.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

public class GrcdPo extends Po {
	@Override
	public long rdIdVal() {
		return grcdid;
	}
	@Override
	public void wrIdVal(long id) {
		this.grcdid=id;
	}
	public GrcdPo() {
		// Codes follow the field types below: 4 for the long key, 5 for the nullable Long ids, 2
		// for int and 1 for String. Map.ofEntries keeps no insertion order and rejects duplicate
		// or null keys.
		fieldTypeMap = Map.ofEntries(
			entry("grcdid",  4), entry("jlztm",  2), entry("grcdmbid",  5), entry("sjgrcdid",  5), entry("mc",  1),
			entry("caidlbm",  2), entry("xh",  2),
			entry("menu",  1), entry("dxm",  1), entry("func",  1)
			);
		tabName="grcd";
		idName="grcdid";
	}
    private long grcdid;
    /**
     * jlztm and caidlbm start at 1 and xh at 0, so a new object carries these values even if no
     * setter is called.
     */
    private int jlztm=1;
    private Long grcdmbid;
    private Long sjgrcdid;
    private String mc;
    private int caidlbm=1;
    private int xh=0;
    private String menu;
    private String dxm;
    private String func;
	
    public long getGrcdid() {
        return this.grcdid;
    }

    public void setGrcdid(long id) {
        this.grcdid = id;
    }
	
    public int getJlztm() {
        return this.jlztm;
    }

    public void setJlztm(int m) {
        this.jlztm = m;
    }
	
    public Long getGrcdmbid() {
        return this.grcdmbid;
    }

    public void setGrcdmbid(Long id) {
        this.grcdmbid = id;
    }
	
    public Long getSjgrcdid() {
        return this.sjgrcdid;
    }

    public void setSjgrcdid(Long id) {
        this.sjgrcdid = id;
    }
	
    public String getMc() {
        return this.mc;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }
	
    public int getCaidlbm() {
        return this.caidlbm;
    }

    public void setCaidlbm(int m) {
        this.caidlbm = m;
    }
	
    public int getXh() {
        return this.xh;
    }

    public void setXh(int xh) {
        this.xh = xh;
    }
	
    public String getMenu() {
        return this.menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }
	
    public String getDxm() {
        return this.dxm;
    }

    public void setDxm(String objName) {
        this.dxm = objName;
    }
	
    public String getFunc() {
        return this.func;
    }

    public void setFunc(String funcName) {
        this.func = funcName;
    }
}

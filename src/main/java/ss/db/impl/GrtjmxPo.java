/*
 * Holds one grtjmx row for the Po base class, keyed by grtjmxid through rdIdVal and wrIdVal.
 * grtjid and tjzbm are primitive longs that read 0 until set. sjgrtjmxid and bgmbid are Long and
 * read null.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

public class GrtjmxPo extends Po {
	@Override
	public long rdIdVal() {
		return grtjmxid;
	}
	@Override
	public void wrIdVal(long id) {
		this.grtjmxid=id;
	}
	public GrtjmxPo() {
		// Codes match the field types: 4 for the three primitive longs, 5 for the two Long ids, 2
		// for int and 1 for the String mc. A repeated key makes Map.ofEntries throw.
		fieldTypeMap = Map.ofEntries(
			entry("grtjmxid",  4), entry("jlztm",  2), entry("grtjid",  4), entry("sjgrtjmxid",  5),
			entry("tjzbm",  4), entry("bgmbid",  5),
			entry("mc",  1), entry("xh",  2)
			);
		tabName="grtjmx";
		idName="grtjmxid";
	}
    private long grtjmxid;
    /**
     * jlztm starts at 1 and xh at 0.
     */
    private int jlztm=1;
    private long grtjid;
    private Long sjgrtjmxid;
    private long tjzbm;
    private Long bgmbid;
    private String mc;
    private int xh=0;
	
    public long getGrtjmxid() {
        return this.grtjmxid;
    }

    public void setGrtjmxid(long id) {
        this.grtjmxid = id;
    }
	
    public int getJlztm() {
        return this.jlztm;
    }

    public void setJlztm(int m) {
        this.jlztm = m;
    }
	
    public long getGrtjid() {
        return this.grtjid;
    }

    public void setGrtjid(long id) {
        this.grtjid = id;
    }
	
    public Long getSjgrtjmxid() {
        return this.sjgrtjmxid;
    }

    public void setSjgrtjmxid(Long id) {
        this.sjgrtjmxid = id;
    }
	
    public long getTjzbm() {
        return this.tjzbm;
    }

    public void setTjzbm(long m) {
        this.tjzbm = m;
    }
	
    public Long getBgmbid() {
        return this.bgmbid;
    }

    public void setBgmbid(Long id) {
        this.bgmbid = id;
    }
	
    public String getMc() {
        return this.mc;
    }

    public void setMc(String name) {
        this.mc = name;
    }
	
    public int getXh() {
        return this.xh;
    }

    public void setXh(int xh) {
        this.xh = xh;
    }
}

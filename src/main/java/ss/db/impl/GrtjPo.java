/*
 * Holds one grtj row for the Po base class, keyed by grtjid through rdIdVal and wrIdVal. yjtjzbm
 * is a primitive long like the key, so it reads 0 until set. grtjmbid and yyryid are Long and read
 * null.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

public class GrtjPo extends Po {
	@Override
	public long rdIdVal() {
		return grtjid;
	}
	@Override
	public void wrIdVal(long id) {
		this.grtjid=id;
	}
	public GrtjPo() {
		// Codes match the field types: 4 for the long key and yjtjzbm, 5 for the Long ids, 2 for
		// ints and 1 for Strings. The entries list grtjlbm before tjtlbm, while the fields list
		// them the other way round. Map.ofEntries keeps no order, so neither order matters to the
		// map.
		fieldTypeMap = Map.ofEntries(
			entry("grtjid",  4), entry("jlztm",  2), entry("grtjmbid",  5), entry("yjtjzbm",  4),
			entry("yyryid",  5),
			entry("mc",  1), entry("dxm",  1),
			entry("grtjlbm",  2), entry("tjtlbm",  2),
			entry("xh",  2), entry("kd",  2), entry("gd",  2)
			);
		tabName="grtj";
		idName="grtjid";
	}
    private long grtjid;
    /**
     * jlztm starts at 1, and xh, kd and gd at 0. tjtlbm and grtjlbm have no initializer, so they
     * take int's default 0.
     */
    private int jlztm=1;
    private Long grtjmbid;
    private long yjtjzbm;
    private Long yyryid;
    private String mc;
    private String dxm;
    private int tjtlbm;
    private int grtjlbm;
    private int xh=0;
    private int kd=0;
    private int gd=0;
	
    public long getGrtjid() {
        return this.grtjid;
    }

    public void setGrtjid(long id) {
        this.grtjid = id;
    }
	
    public int getJlztm() {
        return this.jlztm;
    }

    public void setJlztm(int m) {
        this.jlztm = m;
    }
	
    public Long getGrtjmbid() {
        return this.grtjmbid;
    }

    public void setGrtjmbid(Long id) {
        this.grtjmbid = id;
    }
	
    public long getYjtjzbm() {
        return this.yjtjzbm;
    }

    public void setYjtjzbm(long m) {
        this.yjtjzbm = m;
    }
	
    public Long getYyryid() {
        return this.yyryid;
    }

    public void setYyryid(Long id) {
        this.yyryid = id;
    }
	
    public String getMc() {
        return this.mc;
    }

    public void setMc(String name) {
        this.mc = name;
    }
	
    public String getDxm() {
        return this.dxm;
    }

    public void setDxm(String name) {
        this.dxm = name;
    }
	
    public int getGrtjlbm() {
        return this.grtjlbm;
    }

    public void setGrtjlbm(int m) {
        this.grtjlbm = m;
    }
	
    public int getTjtlbm() {
        return this.tjtlbm;
    }

    public void setTjtlbm(int m) {
        this.tjtlbm = m;
    }
	
    public int getXh() {
        return this.xh;
    }

    public void setXh(int xh) {
        this.xh = xh;
    }
	
    public int getKd() {
        return this.kd;
    }

    public void setKd(int kd) {
        this.kd = kd;
    }
	
    public int getGd() {
        return this.gd;
    }

    public void setGd(int gd) {
        this.gd = gd;
    }
}

/*
 * Holds one grsy row for the Po base class, keyed by grsyid through rdIdVal and wrIdVal. The links
 * grsymbid and yyryid are boxed Long and start null. fwsblbm starts at 1, and the ints xh, kd, gd,
 * xzb and yzb start at 0.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

public class GrsyPo extends Po {
	@Override
	public long rdIdVal() {
		return grsyid;
	}
	@Override
	public void wrIdVal(long id) {
		this.grsyid=id;
	}
	public GrsyPo() {
		// Codes follow the field types below: 4 for the long key, 5 for the Long ids, 2 for each
		// int and 1 for the String page. Map.ofEntries has no defined iteration order, so the
		// order here carries no meaning. A repeated key makes the constructor throw.
		fieldTypeMap = Map.ofEntries(
			entry("grsyid",  4), entry("jlztm",  2), entry("grsymbid",  5), entry("yyryid",  5),
			entry("fwsblbm",  2), entry("page",  1), entry("xh",  2), entry("kd",  2), entry("gd",  2),
			entry("xzb",  2), entry("yzb",  2)
			);
		tabName="grsy";
		idName="grsyid";
	}
    private long grsyid;
    private int jlztm=1;
    private Long grsymbid;
    private Long yyryid;
    /**
     * fwsblbm starts at 1, unlike the other ints here.
     */
    private int fwsblbm=1;
    private String page;
    private int xh=0;
    private int kd=0;
    private int gd=0;
    private int xzb=0;
    private int yzb=0;
	
    public long getGrsyid() {
        return this.grsyid;
    }

    public void setGrsyid(long id) {
        this.grsyid = id;
    }
	
    public int getJlztm() {
        return this.jlztm;
    }

    public void setJlztm(int m) {
        this.jlztm = m;
    }
	
    public Long getGrsymbid() {
        return this.grsymbid;
    }

    public void setGrsymbid(Long id) {
        this.grsymbid = id;
    }
	
    public Long getYyryid() {
        return this.yyryid;
    }

    public void setYyryid(Long id) {
        this.yyryid = id;
    }
	
    public int getFwsblbm() {
        return this.fwsblbm;
    }

    public void setFwsblbm(int m) {
        this.fwsblbm = m;
    }
	
    public String getPage() {
        return this.page;
    }

    public void setPage(String name) {
        this.page = name;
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
	
    public int getXzb() {
        return this.xzb;
    }

    public void setXzb(int x) {
        this.xzb = x;
    }
	
    public int getYzb() {
        return this.yzb;
    }

    public void setYzb(int y) {
        this.yzb = y;
    }
}

/*
 * Holds one rysb row for the Po base class, keyed by rysbid through rdIdVal and wrIdVal. ryid is a
 * primitive long, while cjryid, glryid and glbmid are Long and stay null until set. jlztm, fwsblbm
 * and rysbztm start at 1, and sfjsxx and sfzcspb at 0.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

public class RysbPo extends Po {
	@Override
	public long rdIdVal() {
		return rysbid;
	}
	@Override
	public void wrIdVal(long id) {
		this.rysbid=id;
	}
	public RysbPo() {
		// Codes match the field types: 4 for long, 5 for Long and 1 for String. The ints jlztm,
		// fwsblbm and rysbztm get 2, while sfjsxx and sfzcspb are ints too but carry their own
		// code 12. A repeated key makes Map.ofEntries throw.
		fieldTypeMap = Map.ofEntries(
			entry("rysbid", 4), entry("jlztm", 2),
			entry("ryid", 4), entry("mc", 1), entry("fwsblbm", 2), entry("rysbztm", 2),
			entry("sfjsxx", 12), entry("sfzcspb", 12),
			entry("bs", 1), entry("lp", 1),
			entry("cjryid", 5), entry("glryid", 5), entry("glbmid", 5)
		);
		tabName="rysb";
		idName="rysbid";
	}
 
    /**
     * rysbid reads 0 until wrIdVal or setRysbid stores a key.
     */
    private long rysbid;
    private int jlztm=1;
    private long ryid;
    private String mc;
    private int fwsblbm=1;
    private int rysbztm=1;
    private int sfjsxx=0;
    private int sfzcspb=0;
    private String bs;
    private String lp;
    private Long cjryid;
    private Long glryid;
    private Long glbmid;

    public long getRysbid() {
        return this.rysbid;
    }

    public void setRysbid(long id) {
        this.rysbid = id;
    }
	
    public int getJlztm() {
        return this.jlztm;
    }

    public void setJlztm(int m) {
        this.jlztm = m;
    }
	
    public long getRyid() {
        return this.ryid;
    }

    public void setRyid(long id) {
        this.ryid = id;
    }
	
    public String getMc() {
        return this.mc;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }
	
    public int getFwsblbm() {
        return this.fwsblbm;
    }

    public void setFwsblbm(int m) {
        this.fwsblbm = m;
    }
	
    public int getRysbztm() {
        return this.rysbztm;
    }

    public void setRysbztm(int m) {
        this.rysbztm = m;
    }
	
    public int getSfjsxx() {
        return this.sfjsxx;
    }

    public void setSfjsxx(int sf) {
        this.sfjsxx = sf;
    }
	
    public int getSfzcspb() {
        return this.sfzcspb;
    }

    public void setSfzcspb(int sf) {
        this.sfzcspb = sf;
    }

    public String getBs() {
        return this.bs;
    }

    public void setBs(String bs) {
        this.bs = bs;
    }
	
    public String getLp() {
        return this.lp;
    }

    /**
     * The parameter is named token, but the value is stored in lp, the field that getLp returns.
     */
    public void setLp(String token) {
        this.lp = token;
    }

    public Long getCjryid() {
        return this.cjryid;
    }

    public void setCjryid(Long id) {
        this.cjryid = id;
    }

    public Long getGlryid() {
        return this.glryid;
    }

    public void setGlryid(Long id) {
        this.glryid = id;
    }

    public Long getGlbmid() {
        return this.glbmid;
    }

    public void setGlbmid(Long id) {
        this.glbmid = id;
    }
}

/*
 * Holds one sh row for the Po base class, keyed by shid through rdIdVal and wrIdVal. It mixes
 * primitive fields, which start at 0 or at the defaults given below, with boxed Long, Integer and
 * Timestamp fields that stay null until set.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.sql.Timestamp;
import java.util.Map;

import ss.db.Po;

public class ShPo extends Po {
	@Override
	public long rdIdVal() {
		return shid;
	}
	@Override
	public void wrIdVal(long id) {
		this.shid=id;
	}
	public ShPo() {
		// Codes match the field types below: 4 for the primitive longs shid, fsryid and shryid, 5
		// for the nullable Long ids, 1 for Strings and 2 for ints. shlbm, an Integer, gets 3; the
		// int sfbx gets 12; and the three Timestamp fields get 10. The 24 entries pair one to one
		// with the 24 declared fields. A repeated key makes Map.ofEntries throw.
		fieldTypeMap = Map.ofEntries(
			entry("shid",  4), entry("jlztm",  2), entry("sjshid",  5), entry("sqid",  5), entry("wblp",  1),
			entry("shh",  1), entry("shlbm",  3), entry("shfsm",  2), entry("shyjm",  2), entry("sfbx",  12), entry("fsryid",  4),
			entry("shryid",  4), entry("shrywbid",  1),
			entry("shbmid",  5), entry("dlryid",  5),
			entry("dlrywbid",  1), entry("csc",  1), entry("sm",  1),
			entry("fjid",  5), entry("ynrid",  5), entry("jdid",  1),
			entry("fssj",  10), entry("jzsj",  10), entry("shsj",  10)
		);
		tabName="sh";
		idName="shid";
	}
    private long shid;
    private int jlztm=1;
    private Long sjshid;
    private Long sqid;
    private String wblp;
    private String shh;
    /**
     * shlbm is the only boxed Integer here, so unlike the int fields it can be null, and getShlbm
     * returns null while it is unset.
     */
    private Integer shlbm;
    /**
     * shfsm and shyjm start at 1 and sfbx at 0.
     */
    private int shfsm=1;
    private int shyjm=1;
    private int sfbx=0;
    /**
     * shryid and fsryid are primitive longs, so an unset value reads 0 rather than null as it
     * would for dlryid or shbmid.
     */
    private long shryid;
    private String shrywbid;
    private Long shbmid;
    private Long dlryid;
    private String dlrywbid;
    private long fsryid;
    private String csc;
    private String sm;
    private Long fjid;
    private Long ynrid;
    private String jdid;
    /**
     * The three Timestamp fields default to null. Their setters keep the given object without
     * copying it, so a later change to that Timestamp shows through the getter.
     */
    private Timestamp fssj;
    private Timestamp jzsj;
    private Timestamp shsj;

    public long getShid() {
        return this.shid;
    }

    public void setShid(long id) {
        this.shid = id;
    }
	
    public Long getSjshid() {
        return this.sjshid;
    }

    public void setSjshid(Long id) {
        this.sjshid = id;
    }
	
    public int getJlztm() {
        return this.jlztm;
    }

    public void setJlztm(int m) {
        this.jlztm = m;
    }
	
    public Long getSqid() {
        return this.sqid;
    }

    public void setSqid(Long id) {
        this.sqid = id;
    }
	
    public String getWblp() {
        return this.wblp;
    }

    public void setWblp(String lp) {
        this.wblp = lp;
    }
	
    public String getShh() {
        return this.shh;
    }

    public void setShh(String shh) {
        this.shh = shh;
    }
	
    public Integer getShlbm() {
        return this.shlbm;
    }

    public void setShlbm(Integer m) {
        this.shlbm = m;
    }
	
    public int getShfsm() {
        return this.shfsm;
    }

    public void setShfsm(int m) {
        this.shfsm = m;
    }
	
    public int getShyjm() {
        return this.shyjm;
    }

    public void setShyjm(int m) {
        this.shyjm = m;
    }
	
    public int getSfbx() {
        return this.sfbx;
    }

    public void setSfbx(int sf) {
        this.sfbx = sf;
    }
	
    public long getShryid() {
        return this.shryid;
    }

    public void setShryid(long id) {
        this.shryid = id;
    }
	
    public String getShrywbid() {
        return this.shrywbid;
    }

    public void setShrywbid(String id) {
        this.shrywbid = id;
    }
	
    public Long getShbmid() {
        return this.shbmid;
    }

    public void setShbmid(Long id) {
        this.shbmid = id;
    }
	
    public Long getDlryid() {
        return this.dlryid;
    }

    public void setDlryid(Long id) {
        this.dlryid = id;
    }
	
    public String getDlrywbid() {
        return this.dlrywbid;
    }

    public void setDlrywbid(String id) {
        this.dlrywbid = id;
    }
	
    public long getFsryid() {
        return this.fsryid;
    }

    public void setFsryid(long id) {
        this.fsryid = id;
    }
	
    public String getCsc() {
        return this.csc;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }
	
    public String getSm() {
        return this.sm;
    }

    public void setSm(String sm) {
        this.sm = sm;
    }
	
    public Long getFjid() {
        return this.fjid;
    }

    public void setFjid(Long id) {
        this.fjid = id;
    }
	
    public Long getYnrid() {
        return this.ynrid;
    }

    public void setYnrid(Long id) {
        this.ynrid = id;
    }
	
    public String getJdid() {
        return this.jdid;
    }

    public void setJdid(String jdid) {
        this.jdid = jdid;
    }
	
    public Timestamp getFssj() {
        return this.fssj;
    }

    public void setFssj(Timestamp sj) {
        this.fssj = sj;
    }
	
    public Timestamp getJzsj() {
        return this.jzsj;
    }

    public void setJzsj(Timestamp sj) {
        this.jzsj = sj;
    }
	
    public Timestamp getShsj() {
        return this.shsj;
    }

    public void setShsj(Timestamp sj) {
        this.shsj = sj;
    }
}

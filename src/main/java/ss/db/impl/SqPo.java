/*
 * Holds one sq row for the Po base class, keyed by sqid through rdIdVal and wrIdVal. Links such as
 * dxid, sjdxid, sqryid and fjid are Long and stay null until set, as does the Timestamp sqsj.
 * jlztm and lcztm start at 1, and zbs and dqb at 0.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.sql.Timestamp;
import java.util.Map;

import ss.db.Po;

public class SqPo extends Po {
	@Override
	public long rdIdVal() {
		return sqid;
	}
	@Override
	public void wrIdVal(long id) {
		this.sqid=id;
	}
	public SqPo() {
		// Codes match the field types: 4 for the long key, 5 for Long, 1 for String, 2 for int and
		// 10 for the Timestamp sqsj. The 17 entries pair one to one with the 17 fields below. A
		// repeated key makes Map.ofEntries throw.
		fieldTypeMap = Map.ofEntries(
			entry("sqid",  4), entry("jlztm",  2), entry("wblp",  1), entry("mc",  1),
			entry("lbm",  2),    entry("lcztm",  2),
			entry("dxm",  1), entry("dxid",  5), entry("sjdxm",  1), entry("sjdxid",  5), entry("sqryid",  5),
			entry("csc",  1), entry("mswj",  1), entry("fjid",  5), entry("sqsj",  10),
			entry("zbs",  2), entry("dqb",  2)
			);
		tabName="sq";
		idName="sqid";
	}
    private long sqid;
    private int jlztm=1;
    private String wblp;
    private String mc;
    /**
     * lbm has no initializer, so it starts at 0, while lcztm next to it starts at 1.
     */
    private int lbm;
    private int lcztm=1;
    /**
     * dxm/dxid and sjdxm/sjdxid are separate String and Long fields with no check between them, so
     * setting one leaves the other unchanged.
     */
    private String dxm;
    private Long dxid;
    private String sjdxm;
    private Long sjdxid;
    private Long sqryid;
    private String csc;
    private String mswj;
    private Long fjid;
    private Timestamp sqsj;
    private int zbs=0;
    private int dqb=0;

    public long getSqid() {
        return this.sqid;
    }

    public void setSqid(long id) {
        this.sqid = id;
    }
	
    public int getJlztm() {
        return this.jlztm;
    }

    public void setJlztm(int m) {
        this.jlztm = m;
    }
	
    public String getWblp() {
        return this.wblp;
    }

    public void setWblp(String lp) {
        this.wblp = lp;
    }

    public String getMc() {
        return this.mc;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }
	
    public int getLbm() {
        return this.lbm;
    }

    public void setLbm(int m) {
        this.lbm = m;
    }
	
    public int getLcztm() {
        return this.lcztm;
    }

    public void setLcztm(int m) {
        this.lcztm = m;
    }
	
    public String getDxm() {
        return this.dxm;
    }

    public void setDxm(String dxm) {
        this.dxm = dxm;
    }

    public Long getDxid() {
        return this.dxid;
    }

    public void setDxid(Long id) {
        this.dxid = id;
    }
	
    public String getSjdxm() {
        return this.sjdxm;
    }

    public void setSjdxm(String dxm) {
        this.sjdxm = dxm;
    }
	
    public Long getSjdxid() {
        return this.sjdxid;
    }

    public void setSjdxid(Long id) {
        this.sjdxid = id;
    }
	
    public Long getSqryid() {
        return this.sqryid;
    }

    public void setSqryid(Long id) {
        this.sqryid = id;
    }
	
    public String getCsc() {
        return this.csc;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }
	
    public String getMswj() {
        return this.mswj;
    }

    public void setMswj(String mswj) {
        this.mswj = mswj;
    }
	
    public Long getFjid() {
        return this.fjid;
    }

    public void setFjid(Long id) {
        this.fjid = id;
    }
	
    public Timestamp getSqsj() {
        return this.sqsj;
    }

    /**
     * Stores the caller's Timestamp object itself, not a copy, so changing that object afterwards
     * changes sqsj too.
     */
    public void setSqsj(Timestamp sj) {
        this.sqsj = sj;
    }
	
    public int getZbs() {
        return this.zbs;
    }

    public void setZbs(int zbs) {
        this.zbs = zbs;
    }
	
    public int getDqb() {
        return this.dqb;
    }

    public void setDqb(int dqb) {
        this.dqb = dqb;
    }
}

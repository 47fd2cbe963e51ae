/*
 * Maps an sxts row onto Java fields for the Po base class, with rdIdVal and wrIdVal reading and
 * writing sxtsid. ryid is a primitive long that reads 0 until set, while rysbid and xshyid are
 * Long and read null.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.sql.Timestamp;
import java.util.Map;

import ss.db.Po;

/**
 * Row object for table "sxts", keyed by sxtsid.
 */
public class SxtsPo extends Po {
	@Override
	public long rdIdVal() {
		return sxtsid;
	}
	@Override
	public void wrIdVal(long id) {
		this.sxtsid=id;
	}
	public SxtsPo() {
		// Codes match the field types: 4 for the long fields, 5 for Long, 2 for jlztm, 12 for the
		// int sftx, 1 for String and 10 for the Timestamp tssj. Map.ofEntries rejects a repeated
		// key.
		fieldTypeMap = Map.ofEntries(
			entry("sxtsid",  4), entry("jlztm",  2), entry("ryid",  4),
			entry("rysbid",  5), entry("xshyid",  5),
			entry("sydm",  1), entry("sftx",  12), entry("tssj",  10)
			);
		tabName="sxts";
		idName="sxtsid";
	}
    private long sxtsid;
    private int jlztm=1;
    private long ryid;
    private Long rysbid;
    private Long xshyid;
    private String sydm;
    /**
     * sftx starts at 0 and jlztm at 1. tssj stays null until setTssj stores a Timestamp, which is
     * kept without copying.
     */
    private int sftx=0;
    private Timestamp tssj;
	
    public long getSxtsid() {
        return this.sxtsid;
    }

    public void setSxtsid(long id) {
        this.sxtsid = id;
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
	
    public Long getRysbid() {
        return this.rysbid;
    }

    public void setRysbid(Long id) {
        this.rysbid = id;
    }
	
    public Long getXshyid() {
        return this.xshyid;
    }

    public void setXshyid(Long id) {
        this.xshyid = id;
    }
	
    public String getSydm() {
        return this.sydm;
    }

    public void setSydm(String m) {
        this.sydm = m;
    }
	
    public int getSftx() {
        return this.sftx;
    }

    public void setSftx(int sf) {
        this.sftx = sf;
    }
	
    public Timestamp getTssj() {
        return this.tssj;
    }

    public void setTssj(Timestamp sj) {
        this.tssj = sj;
    }
}

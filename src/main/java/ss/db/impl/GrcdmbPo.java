/*
 * Holds one grcdmb row for the Po base class. rdIdVal and wrIdVal read and write grcdmbid, the
 * same field used by getGrcdmbid and setGrcdmbid.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

public class GrcdmbPo extends Po {
	@Override
	public long rdIdVal() {
		return grcdmbid;
	}
	@Override
	public void wrIdVal(long id) {
		this.grcdmbid=id;
	}
	/**
	 * The codes match the field types: 4 for the long key, 2 for the int jlztm, which starts at 1,
	 * and 1 for String. A repeated key makes Map.ofEntries throw.
	 */
	public GrcdmbPo() {
		// The map lists three columns: grcdmbid, jlztm and mc.
		fieldTypeMap = Map.ofEntries(
			entry("grcdmbid",  4), entry("jlztm",  2), entry("mc",  1)
			);
		tabName="grcdmb";
		idName="grcdmbid";
	}
    private long grcdmbid;
    private int jlztm=1;
    private String mc;
	
    public long getGrcdmbid() {
        return this.grcdmbid;
    }

    public void setGrcdmbid(long id) {
        this.grcdmbid = id;
    }
	
    public int getJlztm() {
        return this.jlztm;
    }

    public void setJlztm(int m) {
        this.jlztm = m;
    }
	
    public String getMc() {
        return this.mc;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }
}

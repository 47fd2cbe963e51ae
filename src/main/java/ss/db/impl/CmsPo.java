/*
 * Maps one nr row onto Java fields for the Po base class. The constructor fills the inherited
 * fieldTypeMap, tabName and idName. rdIdVal and wrIdVal reach the key through nrid, the same field
 * that getNrid and setNrid use.
 */
package ss.db.impl;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

public class CmsPo extends Po {
	@Override
	public long rdIdVal() {
		return nrid;
	}
	@Override
	public void wrIdVal(long id) {
		this.nrid=id;
	}
	public CmsPo() {
		// Each code pairs with the type of the field of that name: 4 with long, 2 with int and 1
		// with String. Map.ofEntries throws if a key repeats.
		fieldTypeMap = Map.ofEntries(entry("nrid",  4), entry("jlztm",  2),    entry("mc",  1), entry("mswj",  1), entry("nrlbm",  2), entry("nrjslbm",  2));
		tabName="nr";
		idName="nrid";
	}
    private long nrid;
    /**
     * jlztm starts at 1, not at int's default 0.
     */
    private int jlztm=1;
    private String mc;
    private String mswj;
    private int nrlbm;
    private int nrjslbm;

    public long getNrid() {
        return this.nrid;
    }

    public void setNrid(long id) {
        this.nrid = id;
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
	
    public String getMswj() {
        return this.mswj;
    }

    public void setMswj(String mswj) {
        this.mswj = mswj;
    }

    public int getNrlbm() {
        return this.nrlbm;
    }

    public void setNrlbm(int lbm) {
        this.nrlbm = lbm;
    }

    public int getNrjslbm() {
        return this.nrjslbm;
    }

    public void setNrjslbm(int lbm) {
        this.nrjslbm = lbm;
    }
}

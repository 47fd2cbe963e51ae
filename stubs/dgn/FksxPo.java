package dgn;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

/**
 * Row object for table "fksx" (随行人员), the child object of 访客登记 (CfgDgn.fksx()): the people who
 * come with a visitor, saved by ExtServS from the JSON list in the request parameter "fksx".
 */
public class FksxPo extends Po {
	@Override
	public long rdIdVal() {
		return fksxid;
	}
	@Override
	public void wrIdVal(long id) {
		this.fksxid = id;
	}
	public FksxPo() {
		fieldTypeMap = Map.ofEntries(entry("fksxid", 4), entry("fkdjid", 4), entry("xm", 1));
		tabName = "fksx";
		idName = "fksxid";
	}

	private long fksxid;
	private long fkdjid;
	private String xm;

	public long getFksxid() { return fksxid; }
	public void setFksxid(long fksxid) { this.fksxid = fksxid; }
	public long getFkdjid() { return fkdjid; }
	public void setFkdjid(long fkdjid) { this.fkdjid = fkdjid; }
	public String getXm() { return xm; }
	public void setXm(String xm) { this.xm = xm; }
}

package dgn;

import static java.util.Map.entry;

import java.sql.Timestamp;
import java.util.Map;

import ss.db.Po;

/**
 * Row object for table "fkdj" (访客登记), the external business object of CfgDgn.fkdj(), as the
 * design tool generates one for each object it configures. wbid, wblp and cjsj are the columns
 * ss.ext.ExtServS reads and writes on every external object; bfryid is the person visited (the
 * object's person field, WBLP.RYIDZDM); fxryid/fxsj who let the visitor in, and when.
 */
public class FkdjPo extends Po {
	@Override
	public long rdIdVal() {
		return fkdjid;
	}
	@Override
	public void wrIdVal(long id) {
		this.fkdjid = id;
	}
	public FkdjPo() {
		fieldTypeMap = Map.ofEntries(entry("fkdjid", 4), entry("jlztm", 2), entry("xm", 1), entry("sjh", 1), entry("sy", 1),
				entry("bfryid", 5), entry("wbid", 1), entry("wblp", 1), entry("glbmid", 5), entry("fxryid", 5), entry("fxsj", 10),
				entry("cjsj", 10));
		tabName = "fkdj";
		idName = "fkdjid";
	}

	private long fkdjid;
	private int jlztm = 1;
	private String xm;
	private String sjh;
	private String sy;
	private Long bfryid;
	private String wbid;
	private String wblp;
	private Long glbmid;
	private Long fxryid;
	private Timestamp fxsj;
	private Timestamp cjsj;

	public long getFkdjid() { return fkdjid; }
	public void setFkdjid(long fkdjid) { this.fkdjid = fkdjid; }
	public int getJlztm() { return jlztm; }
	public void setJlztm(int jlztm) { this.jlztm = jlztm; }
	public String getXm() { return xm; }
	public void setXm(String xm) { this.xm = xm; }
	public String getSjh() { return sjh; }
	public void setSjh(String sjh) { this.sjh = sjh; }
	public String getSy() { return sy; }
	public void setSy(String sy) { this.sy = sy; }
	public Long getBfryid() { return bfryid; }
	public void setBfryid(Long bfryid) { this.bfryid = bfryid; }
	public String getWbid() { return wbid; }
	public void setWbid(String wbid) { this.wbid = wbid; }
	public String getWblp() { return wblp; }
	public void setWblp(String wblp) { this.wblp = wblp; }
	public Long getGlbmid() { return glbmid; }
	public void setGlbmid(Long glbmid) { this.glbmid = glbmid; }
	public Long getFxryid() { return fxryid; }
	public void setFxryid(Long fxryid) { this.fxryid = fxryid; }
	public Timestamp getFxsj() { return fxsj; }
	public void setFxsj(Timestamp fxsj) { this.fxsj = fxsj; }
	public Timestamp getCjsj() { return cjsj; }
	public void setCjsj(Timestamp cjsj) { this.cjsj = cjsj; }
}

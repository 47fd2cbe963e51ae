package dgn;

import static java.util.Map.entry;

import java.util.Map;

import ss.db.Po;

/**
 * Row object for table "bmsb" (部门设备), the link object of CfgDgn.bmsb(): one row links a department
 * (bmid) to a device (rysbid) picked by drag and drop (DdpServ.saveDdp), xh its place in the order.
 */
public class BmsbPo extends Po {
	@Override
	public long rdIdVal() {
		return bmsbid;
	}
	@Override
	public void wrIdVal(long id) {
		this.bmsbid = id;
	}
	public BmsbPo() {
		fieldTypeMap = Map.ofEntries(entry("bmsbid", 4), entry("jlztm", 2), entry("bmid", 5), entry("rysbid", 5), entry("xh", 3),
				entry("cjryid", 5), entry("glbmid", 5));
		tabName = "bmsb";
		idName = "bmsbid";
	}

	private long bmsbid;
	private int jlztm = 1;
	private Long bmid;
	private Long rysbid;
	private Integer xh;
	private Long cjryid;
	private Long glbmid;

	public long getBmsbid() { return bmsbid; }
	public void setBmsbid(long bmsbid) { this.bmsbid = bmsbid; }
	public int getJlztm() { return jlztm; }
	public void setJlztm(int jlztm) { this.jlztm = jlztm; }
	public Long getBmid() { return bmid; }
	public void setBmid(Long bmid) { this.bmid = bmid; }
	public Long getRysbid() { return rysbid; }
	public void setRysbid(Long rysbid) { this.rysbid = rysbid; }
	public Integer getXh() { return xh; }
	public void setXh(Integer xh) { this.xh = xh; }
	public Long getCjryid() { return cjryid; }
	public void setCjryid(Long cjryid) { this.cjryid = cjryid; }
	public Long getGlbmid() { return glbmid; }
	public void setGlbmid(Long glbmid) { this.glbmid = glbmid; }
}

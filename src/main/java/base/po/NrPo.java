package base.po;

import java.util.HashMap;

import ss.db.impl.CmsPo;

/**
 * Row object for table "nr" (内容), keyed by nrid. The columns nrid, jlztm, mc, mswj, nrlbm and
 * nrjslbm come from CmsPo; this class adds the rest. sltwj, tbwj and wj are display paths only
 * (not columns) and stay out of fieldTypeMap.
 */
public class NrPo extends CmsPo {
	public NrPo() {
		// The extra columns go into a fresh copy, so the map CmsPo set up is not changed by the
		// puts below.
		fieldTypeMap = new HashMap<>(fieldTypeMap);
		// The type codes match those RyPo uses for the same Java types: 2 for int, 5 for a
		// nullable Long, 1 for String.
		fieldTypeMap.put("xxgkfsm", 2);
		fieldTypeMap.put("yyryid", 5);
		fieldTypeMap.put("dxm", 1);
		fieldTypeMap.put("dxid", 5);
	}
    /**
     * 信息公开方式：1 限制公开，11 登录用户公开，51 公开
     */
    private int xxgkfsm;
    private Long yyryid;
    private String dxm;
    private Long dxid;
    /**
     * sltwj, tbwj and wj have no fieldTypeMap entry, so generic column code never reads or writes
     * them.
     */
    private String sltwj;
    private String tbwj;
    private String wj;

    /**
     * Db.loadPo only sees setters declared on the class itself, so the inherited columns that are
     * read back through NrPo are declared again here.
     */
    @Override
    public void setNrid(long id) {
        super.setNrid(id);
    }

    @Override
    public void setNrjslbm(int lbm) {
        super.setNrjslbm(lbm);
    }

    public int getXxgkfsm() {
        return this.xxgkfsm;
    }

    public void setXxgkfsm(int m) {
        this.xxgkfsm = m;
    }

    public Long getYyryid() {
        return this.yyryid;
    }

    public void setYyryid(Long id) {
        this.yyryid = id;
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

    public String getSltwj() {
        return this.sltwj;
    }

    public void setSltwj(String sltwj) {
        this.sltwj = sltwj;
    }

    public String getTbwj() {
        return this.tbwj;
    }

    public void setTbwj(String tbwj) {
        this.tbwj = tbwj;
    }

    public String getWj() {
        return this.wj;
    }

    public void setWj(String wj) {
        this.wj = wj;
    }
}

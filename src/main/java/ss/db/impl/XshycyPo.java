/*
 * Row object for table xshycy, keyed by xshycyid, that links an xshyid to a ryid with a jrsj time;
 * the constructor sets the inherited column map, table name and key name.
 */
package ss.db.impl;

import java.sql.Timestamp;
import java.util.Map;

import ss.db.Po;

public class XshycyPo extends Po {
	
	@Override
	public long rdIdVal() {
		return xshycyid;
	}
	
	@Override
	public void wrIdVal(long id){
		xshycyid=id;
	}
	
	public XshycyPo() {
		fieldTypeMap = Map.ofEntries(
		  Map.entry("xshycyid",4),
		  Map.entry("jlztm",2),
		  Map.entry("xshyid",4),
		  Map.entry("ryid",4),
		  Map.entry("jrsj",10)
		);
		tabName="xshycy";
		idName="xshycyid";
	}
	private long xshycyid;
	private int jlztm=1;
	/**
	 * Both link ids are primitive long, so an unset one reads as 0 rather than null, unlike the
	 * Long zcryid in XshyPo.
	 */
	private long xshyid;
	private long ryid;
	private Timestamp jrsj;
	
	public long getXshycyid(){
		return xshycyid;
	}
	public void setXshycyid(long val){
		xshycyid=val;
	}
	public int getJlztm(){
		return jlztm;
	}
	public void setJlztm(int val){
		jlztm=val;
	}
	public long getXshyid(){
		return xshyid;
	}
	public void setXshyid(long val){
		xshyid=val;
	}
	public long getRyid(){
		return ryid;
	}
	public void setRyid(long val){
		ryid=val;
	}
	public Timestamp getJrsj(){
		return jrsj;
	}
	public void setJrsj(final  Timestamp val){
		jrsj=val;
	}
	
}

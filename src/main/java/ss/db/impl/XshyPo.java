/*
 * Row object for table xshy with key column xshyid; the constructor fills the inherited column
 * map, table name and key name, and rdIdVal/wrIdVal read and write the key.
 */
package ss.db.impl;

import java.sql.Timestamp;
import java.util.Map;

import ss.db.Po;

public class XshyPo extends Po {
	
	@Override
	public long rdIdVal() {
		return xshyid;
	}
	
	@Override
	public void wrIdVal(long id){
		xshyid=id;
	}
	
	public XshyPo() {
		// Keys mirror the private field names; Map.ofEntries rejects duplicate keys and returns an
		// immutable map.
		fieldTypeMap = Map.ofEntries(
		  Map.entry("xshyid",4),
		  Map.entry("jlztm",2),
		  Map.entry("mc",1),
		  Map.entry("zcryid",5),
		  Map.entry("kssj",10)
		);
		tabName="xshy";
		idName="xshyid";
	}
	private long xshyid;
	private int jlztm=1;
	private String mc;
	private Long zcryid;
	private Timestamp kssj;
	
	public long getXshyid(){
		return xshyid;
	}
	public void setXshyid(long val){
		xshyid=val;
	}
	public int getJlztm(){
		return jlztm;
	}
	public void setJlztm(int val){
		jlztm=val;
	}
	public String getMc(){
		return mc;
	}
	public void setMc(String val){
		mc=val;
	}
	public Long getZcryid(){
		return zcryid;
	}
	public void setZcryid(Long val){
		zcryid=val;
	}
	public Timestamp getKssj(){
		return kssj;
	}
	public void setKssj(final  Timestamp val){
		kssj=val;
	}
	
}

/*
 * Row object for table xxjsry, keyed by xxjsryid, tying an xxid to a ryid with two timestamps; the
 * constructor sets the inherited column map, table name and key name.
 */
package ss.db.impl;

import java.sql.Timestamp;
import java.util.Map;

import ss.db.Po;

public class XxjsryPo extends Po {
	
	@Override
	public long rdIdVal() {
		return xxjsryid;
	}
	
	@Override
	public void wrIdVal(long id){
		xxjsryid=id;
	}
	
	public XxjsryPo() {
		fieldTypeMap = Map.ofEntries(
		  Map.entry("xxjsryid",4),
		  Map.entry("jlztm",2),
		  Map.entry("xxid",4),
		  Map.entry("ryid",4),
		  Map.entry("gbjssj",10),
		  Map.entry("ydsj",10)
		);
		tabName="xxjsry";
		idName="xxjsryid";
	}
	private long xxjsryid;
	private int jlztm=1;
	/**
	 * xxid and ryid are primitive long and default to 0 when never set.
	 */
	private long xxid;
	private long ryid;
	/**
	 * Both timestamps stay null until their setters are called.
	 */
	private Timestamp gbjssj;
	private Timestamp ydsj;
	
	public long getXxjsryid(){
		return xxjsryid;
	}
	public void setXxjsryid(long val){
		xxjsryid=val;
	}
	public int getJlztm(){
		return jlztm;
	}
	public void setJlztm(int val){
		jlztm=val;
	}
	public long getXxid(){
		return xxid;
	}
	public void setXxid(long val){
		xxid=val;
	}
	public long getRyid(){
		return ryid;
	}
	public void setRyid(long val){
		ryid=val;
	}
	public Timestamp getGbjssj(){
		return gbjssj;
	}
	public void setGbjssj(final  Timestamp val){
		gbjssj=val;
	}
	public Timestamp getYdsj(){
		return ydsj;
	}
	public void setYdsj(final  Timestamp val){
		ydsj=val;
	}
	
}

/*
 * Row object for table xx, keyed by xxid, holding text, times, flags and several optional ids; the
 * constructor registers all thirteen columns with their codes, plus the table and key names, in
 * the inherited fields, and rdIdVal/wrIdVal expose the key.
 */
package ss.db.impl;

import java.sql.Timestamp;
import java.util.Map;

import ss.db.Po;

public class XxPo extends Po {
	
	@Override
	public long rdIdVal() {
		return xxid;
	}
	
	@Override
	public void wrIdVal(long id){
		xxid=id;
	}
	
	public XxPo() {
		// Every key names a private field below; a column with a field but no entry here would be
		// absent from the map.
		fieldTypeMap = Map.ofEntries(
		  Map.entry("xxid",4),
		  Map.entry("jlztm",2),
		  Map.entry("xxlbm",2),
		  Map.entry("xshyid",5),
		  Map.entry("fsryid",5),
		  Map.entry("nr",1),
		  Map.entry("jzsj",10),
		  Map.entry("fssj",10),
		  Map.entry("sfhz",12),
		  Map.entry("sfzm",12),
		  Map.entry("dxm",1),
		  Map.entry("dxid",5),
		  Map.entry("csc",1)
		);
		tabName="xx";
		idName="xxid";
	}
	private long xxid;
	private int jlztm=1;
	/**
	 * New objects start with jlztm and xxlbm at 1 and the sfhz and sfzm flags at 0.
	 */
	private int xxlbm=1;
	/**
	 * The Long wrappers here can hold null when no value is set, while the key stays a primitive
	 * long.
	 */
	private Long xshyid;
	private Long fsryid;
	private String nr;
	private Timestamp jzsj;
	private Timestamp fssj;
	private int sfhz=0;
	private int sfzm=0;
	private String dxm;
	private Long dxid;
	private String csc;
	
	public long getXxid(){
		return xxid;
	}
	public void setXxid(long val){
		xxid=val;
	}
	public int getJlztm(){
		return jlztm;
	}
	public void setJlztm(int val){
		jlztm=val;
	}
	public int getXxlbm(){
		return xxlbm;
	}
	public void setXxlbm(int val){
		xxlbm=val;
	}
	public Long getXshyid(){
		return xshyid;
	}
	public void setXshyid(Long val){
		xshyid=val;
	}
	public Long getFsryid(){
		return fsryid;
	}
	public void setFsryid(Long val){
		fsryid=val;
	}
	public String getNr(){
		return nr;
	}
	public void setNr(String val){
		nr=val;
	}
	public Timestamp getJzsj(){
		return jzsj;
	}
	public void setJzsj(final  Timestamp val){
		jzsj=val;
	}
	public Timestamp getFssj(){
		return fssj;
	}
	public void setFssj(final  Timestamp val){
		fssj=val;
	}
	public int getSfhz(){
		return sfhz;
	}
	public void setSfhz(int val){
		sfhz=val;
	}
	public int getSfzm(){
		return sfzm;
	}
	public void setSfzm(int val){
		sfzm=val;
	}
	public String getDxm(){
		return dxm;
	}
	public void setDxm(String val){
		dxm=val;
	}
	public Long getDxid(){
		return dxid;
	}
	public void setDxid(Long val){
		dxid=val;
	}
	public String getCsc(){
		return csc;
	}
	public void setCsc(String val){
		csc=val;
	}
	
}

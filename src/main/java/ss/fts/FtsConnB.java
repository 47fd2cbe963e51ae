/*
 * Plain holder for one full-text search server's host, port, user name and password, filled by the
 * constructor.
 */
package ss.fts;

/**
 * 全文检索连接信息
 *
 */
public class FtsConnB {

	public String ip;
	public int port;
	public String userName;
	public String pwd;
	
	
	public FtsConnB(String ip,int port,String yhm,String mm) {
		this.ip=ip;
		this.port=port;
		this.userName=yhm;
		this.pwd=mm;
	}
	
}

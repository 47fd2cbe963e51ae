/*
 * Response codes (-1 server error, 0 OK) and the JSON content type.
 */
package ss.serv;

public class RespC {

  public final static int RESP_errCode=-1; //-1=服务端错误
  public final static int RESP_okCode=0; //0=OK
  
  public final static String RESP_contType="application/json"; 

}

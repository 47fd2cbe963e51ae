/*
 * Response pair of a numeric code and any data payload.
 */
package ss.serv;

public class RespB {
  
  public int code;
  public Object data;
  
  public RespB(int code, Object data) {
    this.code=code;
    this.data=data;
  }

}

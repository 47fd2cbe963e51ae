/*
 * Mutable holder for one command message: the three int codes start at 0, and the id, text and
 * time fields stay null until set.
 */
package ss.btc;

public class BtcCmdB {
    public int cmd = 0;
    public int echo = 0;
    public int sendState = 0;

    public Long msgId;
    public String msgCont;
    public String msgTimeStr;
    public String token;
    public String fileName;

    public Long sendRyId;
    public String alias;
    public Long recRyId;
    public Long nmId;
    public String nmName;
    public String endTimeStr;
}

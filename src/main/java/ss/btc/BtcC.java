/*
 * Constants for the messaging code: session attribute keys, message type codes, command codes,
 * echo and send-state flags, a size value and MDMSG type codes. They are plain ints and strings,
 * so every producer and consumer must use identical values.
 */
package ss.btc;

public class BtcC {
    public static final String SESS_code = "SERVICE_CODE";

    public static final String SESS_data = "SERVICE_INFO";

    public static final String SESS_token = "SERVICE_TOKEN";

    public static final String XXCSC_objType = "obj";

    public static final String XXCSC_fileType = "file";

    /**
     * 消息类型：普通
     */
    public static final int MSG_normType = 1;

    /**
     * 消息类型：紧急
     */
    public static final int MSG_urgeType = 11;

    /**
     * 消息类型：对象消息
     */
    public static final int MSG_objType = 50;

    /**
     * 消息类型：自由消息
     */
    public static final int MSG_freeType = 60;

    /**
     * 消息类型：任务推送
     */
    public static final int MSG_taskType = 61;

    public static final int CMD_no = 0;

    public static final int CMD_nm = 4;

    public static final int CMD_loginChk = 8;

    public static final int CMD_notice = 29;

    public static final int CMD_rt = 30;

    public static final int CMD_npSocket = 32;

    /**
     * CMD_no, ECHO_no and SEND_no are all 0, matching the zero defaults of cmd, echo and sendState
     * in BtcCmdB.
     */
    public static final int ECHO_no = 0;

    public static final int ECHO_force = 1;

    public static final int SEND_no = 0;

    public static final int SEND_whole = 1;

    public static final int SEND_begin = 2;

    public static final int SEND_going = 3;

    public static final int SEND_end = 4;

    public static final int SEND_size = 500;

    /**
     * A String key, unlike the int MDMSG codes that follow.
     */
    public static final String MDMSG_type = "type";

    public static final int MDMSG_noticeType = 10;

    /**
     * 强制执行锚点刷新
     */
    public static final int MDMSG_refreshType = 11;

    /**
     * 普通消息
     */
    public static final int MDMSG_normType = 21;

    /**
     * 流程待办有变化时要求重新jampi
     */
    public static final int MDMSG_rtType = 22;
}

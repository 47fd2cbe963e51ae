/*
 * Lists the device states checked at login, each with a message and whether login may proceed.
 */
package ss.user;

public enum DevStateE
{
    norm("正常", true),
    lost("此设备已挂失，请用其他设备进行登录", false),
    noBind("该账号已和其他设备绑定，请用已绑定的设备进行登录", false),
    ;

    public final String msg;
    public final boolean isOk;

    DevStateE(String msg, boolean isSuccess)
    {
        this.msg = msg;
        this.isOk = isSuccess;
    }
}

/*
 * Carries a failed login's message, counter, forced-change flag and the account's identifiers.
 */
package ss.user;

public class LoginExc extends Exception
{
    private static final long serialVersionUID = 1L;

    public String msg;
    public int dlcwcs = 0;
    public boolean isForceChgPwd = false;
    public long ryid;
    public String zh;
    public UserRunB user;
}

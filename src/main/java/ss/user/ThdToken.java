/*
 * Gives each thread an identifier, generated on first use, that then stays fixed for that thread.
 */
package ss.user;

import ss.cmn.str.StrUuid;

public class ThdToken
{
    private static final ThreadLocal<String> thdToken = ThreadLocal.withInitial(StrUuid::makeUuid);

    public static String getToken()
    {
        return thdToken.get();
    }
}

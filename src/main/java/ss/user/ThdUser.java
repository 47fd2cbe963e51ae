/*
 * Keeps per-thread details of the current caller: session id, user id and a display name. write
 * copies them from the session's ssUser object. Until then, or when no user is stored, name keeps
 * a default built from the thread's ThdToken and ryid stays null. remove drops the thread's
 * record, so the next access starts again from a fresh default.
 */
package ss.user;

import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThdUser
{
    private String sessId;
    private Long ryid;
    public String name = "default-" + ThdToken.getToken();

    private static final ThreadLocal<ThdUser> thdUser = ThreadLocal.withInitial(ThdUser::new);
    private static final Logger log4j = LogManager.getLogger(ThdUser.class);

    public static void write(HttpSession session)
    {
        try {
            // The session id is recorded even when the session holds no user.
            thdUser.get().sessId = session.getId();
            UserRunB yh = (UserRunB) session.getAttribute("ssUser");
            if (yh == null) {
                return;
            }
            String name = yh.zh;
            if (StringUtils.isBlank(name)) {
                name = String.valueOf(yh.ryid);
            }

            wrName(name);
            wrRyid(yh.ryid);
        } catch (Exception e) {
            log4j.error("User.write() 异常", e);
        }
    }

    public static void remove()
    {
        thdUser.remove();
    }


    public static String rdName()
    {
        return thdUser.get().name;
    }

    static void wrName(String name)
    {
        // Drops whitespace and any character that is neither a CJK ideograph in the basic range
        // nor a word character; for example, "a b-c" becomes "abc".
        thdUser.get().name = name.replaceAll("[^\\u4e00-\\u9fa5\\w]|\\s", "");
    }

    public static Long rdRyid()
    {
        return thdUser.get().ryid;
    }

    public static void wrRyid(Long ryid)
    {
        thdUser.get().ryid = ryid;
    }

    public static String rdSessId()
    {
        return thdUser.get().sessId;
    }
}

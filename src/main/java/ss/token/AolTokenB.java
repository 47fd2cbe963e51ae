/*
 * Per-user token holding a user id, its creation time and a random hex value; two instances with
 * the same non-null user id are equal.
 */
package ss.token;

import java.security.SecureRandom;
import java.sql.Timestamp;

import org.apache.commons.codec.digest.DigestUtils;

public class AolTokenB {
    public Long userId;

    /**
     * 创建时间
     */
    public Timestamp makeTime;
    /**
     * token值
     */
    public String val;

    public String maca;

    public boolean equals(Object obj) {
        if (userId == null || ((AolTokenB) obj).userId == null)
            return false;
        if (userId.equals(((AolTokenB) obj).userId))
            return true;
        return super.equals(obj);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    public AolTokenB(Long yhid) {
        userId = yhid;
        makeTime = new Timestamp(System.currentTimeMillis());
        // The MD5 input mixes the time, the user id and two random longs. Stripping characters
        // outside a-z, A-Z and 1-9 removes every 0 digit, so val is at most 32 characters.
        val = DigestUtils.md5Hex("" + makeTime.getTime() + yhid + RANDOM.nextLong() + RANDOM.nextLong()).replaceAll("[^a-zA-Z1-9]", "");
    }
}

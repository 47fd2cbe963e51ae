package ss.cmn.str;

import java.util.UUID;

public class StrUuid {

	/**
	 * 得到一个唯一标识 UUID, 返回不带“-”
	 * 
	 * @return 唯一标识
	 */
	public static synchronized String makeUuid() {
		// Gives 32 hex characters.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

}

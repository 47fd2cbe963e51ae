/*
 * Reads the JVM's os.name property once at class load and flags whether it starts with "Windows".
 */
package ss.cmn.os;

public class OsU {
	
	public static final String osName = System.getProperty("os.name");
	
	public static final boolean isWindows = matchOsName(OsU.osName, "Windows");

	static boolean matchOsName(String osName, String osNamePrefix) {
		return (osName != null && osName.startsWith(osNamePrefix));
	}
	
}

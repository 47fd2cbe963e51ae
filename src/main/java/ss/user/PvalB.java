/*
 * Holds a parsed user value file: its path, top-level entries and entries per device identifier.
 */
package ss.user;

import java.util.Map;

/*
 * 首选值b
 */
public class PvalB
{
    public String fileName = null;

    /*
     * 无dev之下的Item
     */
    public Map<String, PvalAtrB> atrMap = null;

    /*
     * dev之下的Item
     * key:设备标识   value：zhiitem
     */
    public Map<String, Map<String, PvalAtrB>> devAtrMap = null;
}

/*
 * Defines the JSON key names used in user value files: the device section and each entry's val and
 * def.
 */
package ss.user;

public class PvalC
{
    /*
     * 子首选值的att
     */
    public static final String ATR_childRyidName = "childRyid";

    /*
     * 设备att
     */
    public static final String ATR_devName = "dev";

    /*
     * 和以上devName处于同等地位的val/def的属性值key
     */
    public static final String ATR_valName = "val";
    public static final String ATR_defName = "def";
}

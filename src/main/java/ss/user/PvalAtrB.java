/*
 * Holds one named entry of a user value file, with its isDef flag.
 */
package ss.user;

public class PvalAtrB
{
    public String name;
    public String val;
    public boolean isDef;

    public PvalAtrB(String name, String value, boolean defaultv)
    {
        this.name = name;
        this.val = value;
        this.isDef = defaultv;
    }
}

/*
 * Empty public class in the ss.md package; it declares no fields or methods.
 */
package ss.md;

public class MdC {

}

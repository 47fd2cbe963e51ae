/*
 * Empty class with no fields or methods.
 */
package ss.btc;

public class Btc {
}

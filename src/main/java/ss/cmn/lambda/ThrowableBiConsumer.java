/*
 * A two-argument consumer whose accept may throw a checked exception.
 */
package ss.cmn.lambda;

@FunctionalInterface
public interface ThrowableBiConsumer<T, U> {
	void accept(T t, U u) throws Exception;
}

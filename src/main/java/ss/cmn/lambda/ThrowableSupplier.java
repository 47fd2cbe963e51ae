package ss.cmn.lambda;

/**
 * @see {@link ThrowableConsumer}
 */
public interface ThrowableSupplier<T> {

	/**
	 * Gets the result, possibly throwing an exception
	 * 
	 * @return the result
	 * @throws Exception
	 *         any exception
	 */
	T get() throws Exception;

}

package ss.cmn.lambda;

/**
 * @see {@link ThrowableConsumer}
 */
@FunctionalInterface
public interface ThrowableBiFunction<T, U, R> {

	/**
	 * Wrapped by LambdaFunction.biFunction / entryMapper into a plain function that rethrows unchecked.
	 */
	R apply(T t, U u) throws Exception;

}

package ss.cmn.lambda;

/**
 * @see {@link ThrowableConsumer}
 */
@FunctionalInterface
public interface ThrowableFunction<T, R> {

	/**
	 * Wrapped by LambdaFunction.function into a plain Function that rethrows unchecked.
	 */
	R apply(T t) throws Exception;

}

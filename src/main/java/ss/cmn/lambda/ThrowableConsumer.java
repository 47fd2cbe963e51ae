package ss.cmn.lambda;

/**
 * Consumer that may throw a checked exception.
 */
@FunctionalInterface
public interface ThrowableConsumer<T> {
	
	/**
	 * Wrapped by LambdaFunction.consumer into a plain Consumer that rethrows unchecked.
	 */
	void accept(T t) throws Exception;

}

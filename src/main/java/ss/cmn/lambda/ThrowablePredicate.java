package ss.cmn.lambda;

/**
 * @see {@link ThrowableConsumer}
 */
@FunctionalInterface
public interface ThrowablePredicate<T> {

	/**
	 * Wrapped by LambdaFunction.predicate into a plain Predicate that rethrows unchecked.
	 */
	boolean test(T t) throws Exception;

}

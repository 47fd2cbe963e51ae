package ss.cmn.lambda;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import ss.cmn.annotation.KeepAll;
import ss.cmn.wrapper.ThrowableWrap;

/**
 * {@link Optional}
 */
@KeepAll
public class LambdaOptional {
	
	@KeepAll
	@FunctionalInterface
	public interface OrElseDo {
		
		public void doSth();
		
		/**
		 * Adapts a throwing action; checked exceptions are rethrown through ThrowableWrap.
		 */
		static OrElseDo oe(ThrowAbleOrElseDo oe) {
			return () -> {
				try {
					oe.doSth();
				} catch (Exception e) {
					throw ThrowableWrap.wrap(e);
				}
			};
		}
	}
	
	@KeepAll
	@FunctionalInterface
	public static interface ThrowAbleOrElseDo {
		public void doSth() throws Exception;
	}
	
	// a missing predicate accepts everything
	private static <T> Predicate<T> getP(Predicate<T> predicate) {
		// A null predicate becomes accept-all, so callers may pass null for no filter.
		return isPresent(predicate) ? predicate : t -> true;
	}
	
	/**
	 * {@code Optional}
	 * 
	 * @param obj
	 * @param then
	 * @see {@link #ifPresent(T, Consumer, OrElseDo)}
	 */
	public static <T> void ifPresent(T obj, Consumer<T> then) {
		// A null obj skips then; a null then with non-null obj throws from Optional.
		Optional.ofNullable(obj)
				.ifPresent(then);
	}
	
	/**
	 * {@code Optional}
	 * <p>
	 * without predicate
	 * 
	 * @param obj
	 * @param then
	 * @param orElse
	 * @see {@link #ifPresent(T, Predicate, Consumer, OrElseDo)}
	 */
	public static <T> void ifPresent(T obj, Consumer<T> then, OrElseDo orElse) {
		// An accept-all predicate keeps the four-argument overload as the single path.
		ifPresent(obj, t -> true, then, orElse);
	}
	
	/**
	 * {@code Optional}
	 * <p>
	 * without orElse
	 * 
	 * @param obj
	 * @param predicate
	 * @param then
	 * @see {@link #ifPresent(T, Predicate, Consumer, OrElseDo)}
	 */
	public static <T> void ifPresent(T obj, Predicate<T> predicate, Consumer<T> then) {
		// Null orElse means nothing runs when obj is absent or rejected.
		ifPresent(obj, predicate, then, null);
	}
	
	/**
	 * {@code Optional} (ifPresent + withPredicate + orElse)
	 * <p>
	 * 
	 * <pre>
	 * replace:
	 * 
	 * if (obj != null) {
	 * 		doSth(obj);
	 * }
	 * </pre>
	 * 
	 * @param obj
	 *        {@code nullable}
	 * @param predicate
	 *        {@code nullable}
	 * @param then
	 *        {@code not null}
	 * @param orElse
	 *        {@code nullable}
	 * @see {@link OrElseDo}
	 */
	public static <T> void ifPresent(T obj, Predicate<T> predicate, Consumer<T> then, OrElseDo orElse) {
		// Checked up front so a null then fails even when obj is null.
		Objects.requireNonNull(then, "\"then\" is null");
		if (isPresent(obj, predicate)) {
			then.accept(obj);
		} else {
			// orElse runs both when obj is null and when the predicate rejects it; a null orElse
			// is skipped.
			LambdaOptional.ifPresent(orElse, OrElseDo::doSth);
		}
	}
	
	/**
	 * {@code Optional}
	 * 
	 * @param obj
	 */
	public static boolean isPresent(Object obj) {
		return Optional.ofNullable(obj).isPresent();
	}
	
	/**
	 * {@code Optional}
	 * 
	 * @param obj
	 * @param predicate
	 */
	public static <T> boolean isPresent(T obj, Predicate<T> predicate) {
		// Predicate runs only for non-null obj; null predicate accepts via getP.
		return Optional.ofNullable(obj)
				.filter(getP(predicate))
				.isPresent();
	}
	
	/**
	 * {@code Optional}
	 * 
	 * @param obj
	 * @param mapper
	 *        mapper of obj
	 * @param other
	 *        orElse value
	 * @see {@link #mapOrElseGet(T, Function, Supplier)}
	 * @see {@link #orElseGet(T, Supplier)}
	 * @see {@link #orElseGet(T, Predicate, Supplier)}
	 * @see {@link #orElse(T, Predicate, T)}
	 * @see {@link #orElse(T, T)}
	 */
	public static <T, R> R mapOrElse(T obj, Function<T, R> mapper, R other) {
		// Checked eagerly so a null mapper fails even when obj is null; a mapper returning null
		// falls back to other.
		Objects.requireNonNull(mapper, "mapper is null");
		// @formatter:off
		return Optional.ofNullable(obj)
				.map(mapper)
				.orElse(other);
		// @formatter:on
	}
	
	/**
	 * {@code Optional}
	 * 
	 * @param obj
	 * @param mapper
	 *        mapper of obj
	 * @param other
	 *        orElse value
	 * @see {@link #mapOrElse(T, Function, R)}
	 * @see {@link #orElse(T, T)}
	 * @see {@link #orElse(T, Predicate, T)}
	 * @see {@link #orElseGet(T, Supplier)}
	 * @see {@link #orElseGet(T, Predicate, Supplier)}
	 */
	public static <T, R> R mapOrElseGet(T obj, Function<T, R> mapper, Supplier<R> other) {
		// other is called only when obj is null or maps to null; a null supplier then throws.
		Objects.requireNonNull(mapper, "mapper is null");
		// @formatter:off
		return Optional.ofNullable(obj)
				.map(mapper)
				.orElseGet(other);
		// @formatter:on
	}
	
	/**
	 * {@code Optional}
	 * 
	 * @param obj
	 * @param predicate
	 * @param other
	 * @see {@link #orElse(T, T)}
	 * @see {@link #orElseGet(T, Supplier)}
	 * @see {@link #orElseGet(T, Predicate, Supplier)}
	 * @see {@link #mapOrElse(T, Function, R)}
	 * @see {@link #mapOrElseGet(T, Function, Supplier)}
	 * @return
	 */
	public static <T> T orElse(T obj, Predicate<T> predicate, T other) {
		// Unlike isPresent, a null predicate here is not replaced and throws from Optional.filter.
		return Optional.ofNullable(obj)
				.filter(predicate)
				.orElse(other);
	}
	
	/**
	 * {@code Optional}
	 * <p>
	 * Delegate to {@link Optional#orElse(Object)}
	 * 
	 * @param obj
	 * @param other
	 * 			returned when obj is null
	 * @see {@link #orElse(T, Predicate, T)}
	 * @see {@link #orElseGet(T, Supplier)}
	 * @see {@link #orElseGet(T, Predicate, Supplier)}
	 * @see {@link #mapOrElse(T, Function, R)}
	 * @see {@link #mapOrElseGet(T, Function, Supplier)}
	 */
	public static <T> T orElse(T obj, T other) {
		return orElse(obj, t -> true, other);
	}
	
	/**
	 * {@code Optional}
	 * 
	 * @param obj
	 * @param predicate
	 * @param other
	 * @see {@link #orElse(T, T)}
	 * @see {@link #orElse(T, Predicate, T)}
	 * @see {@link #orElseGet(T, Predicate, Supplier)}
	 * @see {@link #mapOrElse(T, Function, R)}
	 * @see {@link #mapOrElseGet(T, Function, Supplier)}
	 * @return
	 */
	public static <T> T orElseGet(T obj, Predicate<T> predicate, Supplier<T> other) {
		// A null predicate throws here too; other is invoked only when obj is null or rejected.
		return Optional.ofNullable(obj).filter(predicate).orElseGet(other);
	}
	
	/**
	 * {@code Optional}
	 * 
	 * @param obj
	 * @param other
	 * @see {@link #orElseGet(T, Predicate, Supplier)}
	 */
	public static <T> T orElseGet(T obj, Supplier<T> other) {
		return orElseGet(obj, t -> true, other);
	}
	
}

/*
 * Static helpers that build predicates, functions, consumers and collectors for stream code,
 * mostly by composing each other. Negated forms go through predicateNot, no-argument forms pass
 * defaultMapper, and the map collectors share binaryLastOne. Null-tolerant predicates route input
 * through Optional, so a null element or a null mapped value gives false for matching tests and
 * true for emptiness tests. The Throwable adapters catch any Exception and rethrow whatever
 * ThrowableWrap.wrap returns. The printing helpers read the debug flag on every call, so toggling
 * it also affects consumers already built.
 */
package ss.cmn.lambda;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import ss.cmn.annotation.KeepAll;
import ss.cmn.wrapper.ThrowableWrap;

@KeepAll
public class LambdaFunction {
	
	/**
	 * Only a Long equal to 1 makes sf() true: 1L gives true, while 2L or null give false.
	 */
	private static final Long YES = Long.valueOf(1);
	public static boolean debug = true;
	
	private LambdaFunction() {}
	
	public static <T, R> Predicate<T> arrContains(R[] arr, Function<T, R> mapper) {
		// The explicit array makes noneNull test arr itself. A null arr, a null t, or a mapper
		// result of null all give false before the equality search runs.
		return t -> noneNull(new Object[] { arr })
				&& Optional.ofNullable(t).map(mapper).filter(arrContains(arr)).isPresent();
	}
	
	public static <T> Predicate<T> arrContains(T[] arr) {
		return t -> {
			// A null arr becomes an empty stream and gives false. Null entries in arr are harmless
			// because t.equals(null) is false.
			if (noneNull(t) && Optional.ofNullable(arr).stream().flatMap(Stream::of).anyMatch(t::equals)) return true;
			return false;
		};
	}
	
	public static <T, R> Predicate<T> arrNotContains(R[] arr, Function<T, R> mapper) {
		// This is the negation, so a null t or a null arr gives true.
		return predicateNot(arrContains(arr, mapper));
	}
	
	/**
	 * Handling {@code ThrowableBiFunction} as {@code BiFunction}
	 */
	public static <T, U, R> BiFunction<T, U, R> biFunction(ThrowableBiFunction<T, U, R> biFunction) {
		// BiFunction.apply declares no checked exceptions, so wrap must return an unchecked
		// throwable. RuntimeExceptions also pass through wrap.
		return (t, r) -> {
			try {
				return biFunction.apply(t, r);
			} catch (Exception e) {
				throw ThrowableWrap.wrap(e);
			}
		};
	}
	
	/**
	 * Merge function that keeps the latter of two values.
	 */
	public static <T> BinaryOperator<T> binaryLastOne() {
		// Used as the merge function so duplicate keys keep the later value. Without it,
		// Collectors.toMap throws IllegalStateException on duplicates.
		return (r1, r2) -> r2;
	}
	
	/**
	 * Handling {@code ThrowableConsumer} as {@code Consumer}
	 * 
	 */
	public static <T> Consumer<T> consumer(ThrowableConsumer<T> consumer) {
		return i -> {
			try {
				consumer.accept(i);
			} catch (Exception e) {
				throw ThrowableWrap.wrap(e);
			}
		};
	}
	
	public static <E> Predicate<E> contains(Collection<E> collection) {
		// A null collection throws as soon as the predicate is built, not when it is tested.
		return Objects.requireNonNull(collection)::contains;
	}
	
	public static <T, E> Predicate<T> contains(Collection<E> list, Function<T, E> mapper) {
		// The requireNonNull argument is evaluated on every test, before map runs. So a null list
		// throws even when t is null.
		return t -> Optional.ofNullable(t).map(mapper).map(Objects.requireNonNull(list)::contains).orElse(false);
	}
	
	public static <T, E> Predicate<Collection<E>> contains(E e) {
		// @formatter:off
		return c -> Optional.ofNullable(c)
				.map(cc -> cc.contains(e))
				.orElse(false);
		// @formatter:on
	}
	
	public static <T, E> Predicate<T> contains(Function<T, Collection<E>> mapper, E e) {
		// @formatter:off
		return t -> Optional.ofNullable(t)
				.map(mapper)	// Collection
				.map(cc -> cc.contains(e))
				.orElse(false);
		// @formatter:on
	}
	
	@SuppressWarnings("unchecked")
	public static <T> Function<T, T> defaultMapper() {
		return t -> t;
	}
	
	/**
	 * Keep distinct element by key
	 */
	public static <T, K> Predicate<T> distinctByKey(Function<? super T, K> keyExtractor) {
		// Each call creates a new map, and the returned predicate keeps state in it. The first
		// element per key passes and later ones fail, and reusing the predicate remembers keys
		// from earlier streams. ConcurrentHashMap rejects null keys, so a null key throws
		// NullPointerException.
		Map<K, Boolean> map = new ConcurrentHashMap<>();
		return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}
	
	/**
	 * Handling {@code ThrowableBiConsumer} as {@code Map.Entry<K, V> consumer}
	 * 
	 */
	public static <K, V> Consumer<Map.Entry<K, V>> entryConsumer(ThrowableBiConsumer<K, V> consumer) {
		return entry -> {
			try {
				consumer.accept(entry.getKey(), entry.getValue());
			} catch (Exception e) {
				throw ThrowableWrap.wrap(e);
			}
		};
	}
	
	/**
	 * Handling {@code ThrowableBiFunction} as {@code Map.Entry<K, V> mapper}
	 * 
	 */
	public static <K, V, R> Function<Map.Entry<K, V>, R> entryMapper(ThrowableBiFunction<K, V, R> mapper) {
		return entry -> {
			try {
				return mapper.apply(entry.getKey(), entry.getValue());
			} catch (Exception e) {
				throw ThrowableWrap.wrap(e);
			}
		};
	}
	
	public static <R, T extends Map.Entry<K, V>, V, K> Collector<T, ?, Map<K, V>> entrysToMap() {
		return entrysToMap(binaryLastOne());
	}
	
	public static <R, T extends Map.Entry<K, V>, V, K> Collector<T, ?, Map<K, V>> entrysToMap(BinaryOperator<V> binaryOperator) {
		// Collectors.toMap also throws NullPointerException on a null value.
		return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, binaryOperator);
	}
	
	public static <T, R> Predicate<T> equals(R r, Function<T, R> mapper) {
		// False when r is null. The mapper is applied even to a null t, so it must accept null.
		return t -> noneNull(r) && r.equals(mapper.apply(t));
	}
	
	public static <T> Predicate<T> equalsTo(T t) {
		// With the identity mapper, equalsTo(null) matches nothing, and notEquals(null) therefore
		// matches everything.
		return equals(t, defaultMapper());
	}
	
	/**
	 * Handling {@code ThrowableFunction} as {@code Function}
	 */
	public static <T, R> Function<T, R> function(ThrowableFunction<T, R> function) {
		return t -> {
			try {
				return function.apply(t);
			} catch (Exception e) {
				throw ThrowableWrap.wrap(e);
			}
		};
	}
	
	public static <T> Predicate<T> intEqual(int i, Function<T, Integer> mapper) {
		return t -> {
			// The mapped Integer is compared by value, so a null result gives false.
			return Optional.ofNullable(t).map(mapper).map(Integer.valueOf(i)::equals).orElse(false);
		};
	}
	
	public static <T> Predicate<T> is(Function<T, Boolean> mapper) {
		// A null Boolean from the mapper throws NullPointerException on unboxing. The same holds
		// for not().
		return mapper::apply;
	}
	
	public static <T> Predicate<T[]> isEmptyArray() {
		return isEmptyArray(defaultMapper());
	}
	
	public static <T, R> Predicate<T> isEmptyArray(Function<T, R[]> mapper) {
		// A null t or a null array counts as empty, so the result is true. Length zero is empty.
		return t -> Optional.ofNullable(t).map(mapper)
				.map(r -> r.length < 1)
				.orElse(true);
	}
	
	public static <E> Predicate<? extends Collection<E>> isEmptyCollection() {
		return isEmptyCollection(defaultMapper());
	}
	
	public static <T, E> Predicate<T> isEmptyCollection(Function<T, Collection<E>> mapper) {
		// A null input or a null collection counts as empty.
		return t -> Optional.ofNullable(t).map(mapper).map(Collection::isEmpty).orElse(true);
	}
	
	public static <K, V> Predicate<Map<K, V>> isEmptyMap() {
		return isEmptyMap(defaultMapper());
	}
	
	public static <T, K, V> Predicate<T> isEmptyMap(Function<T, Map<K, V>> mapper) {
		return t -> Optional.ofNullable(t).map(mapper).map(Map::isEmpty).orElse(true);
	}
	
	public static <T> Predicate<T> isInstance(Class<?> clazz) {
		// False when either t or clazz is null.
		return t -> noneNull(t, clazz) && clazz.isInstance(t);
	}
	
	public static <T> Predicate<T> isNull() {
		return isNull(defaultMapper());
	}
	
	public static <T, R> Predicate<T> isNull(Function<T, R> function) {
		// True when t is null or when the mapper yields null.
		return predicateNot(notNull(function));
	}
	
	public static <T> Predicate<T> longEqual(long i, Function<T, Long> mapper) {
		return t -> {
			return Optional.ofNullable(t).map(mapper).map(Long.valueOf(i)::equals).orElse(false);
		};
	}
	
	public static boolean noneNull(Object... objs) {
		// Called with no arguments, the stream is empty and the result is true.
		return Stream.of(objs).noneMatch(isNull());
	}
	
	public static <T> Predicate<T> not(Function<T, Boolean> mapper) {
		return predicateNot(is(mapper));
	}
	
	public static <E> Predicate<E> notContains(Collection<E> collection) {
		return predicateNot(contains(collection));
	}
	
	public static <T, E> Predicate<T> notContains(Collection<E> list, Function<T, E> mapper) {
		return predicateNot(contains(list, mapper));
	}
	
	public static <T> Predicate<T[]> notEmptyArray() {
		return predicateNot(isEmptyArray());
	}
	
	public static <K, V> Predicate<Map<K, V>> notEmptyMap() {
		return predicateNot(isEmptyMap());
	}

	public static <T, K, V> Predicate<T> notEmptyMap(Function<T, Map<K, V>> mapper) {
		return predicateNot(isEmptyMap(mapper));
	}
	
	public static <T> Predicate<T> notEquals(T t) {
		return predicateNot(equalsTo(t));
	}

	public static <T> Predicate<T> notNull() {
		return notNull(defaultMapper());
	}
	
	public static <T, R> Predicate<T> notNull(Function<T, R> mapper) {
		// True only when t is non-null and the mapper returns a non-null value.
		return t -> Optional.ofNullable(t).map(mapper).isPresent();
	}
	
	/**
	 * Handling {@code ThrowablePredicate} as {@code Predicate}
	 */
	public static <T> Predicate<T> predicate(ThrowablePredicate<T> predicate) {
		return t -> {
			try {
				return predicate.test(t);
			} catch (Exception e) {
				throw ThrowableWrap.wrap(e);
			}
		};
	}
	
	/**
	 * Negates the given predicate, like {@code predicate.negate()}.
	 * 
	 * @param t
	 * @return {@link Predicate}
	 */
	public static <T> Predicate<T> predicateNot(Predicate<T> t) {
		// Negating a null-tolerant predicate flips its null default. For example,
		// notContains(list, mapper) is true for a null t.
		return i -> !t.test(i);
	}
	
	public static <T> Predicate<T> printIfFalse(Predicate<T> predicate, String name) {
		return t -> {
			// The result is returned unchanged, so this can wrap a filter step to log rejected
			// elements without changing what passes.
			boolean t_val = predicate.test(t);
			if (!t_val && debug) {
				System.out.println(name + ": " + t);
			}
			return t_val;
		};
	}
	
	public static <T> Consumer<T> println(String pre) {
		return println(pre, defaultMapper());
	}
	
	public static <T, R> Consumer<T> println(String pre, Function<T, R> post) {
		return t -> {
			if (debug) {
				// If post is null, or if it returns null, only pre is printed. For example,
				// println("x=") given 5 prints "x=5".
				String postStr = Optional.ofNullable(post)
						.map(p -> p.apply(t))
						.map(String::valueOf)
						.orElse("");
				System.out.println(pre + postStr);
			}
		};
	}
	
	public static Function<Long, Boolean> sf() {
		return l -> Optional.ofNullable(l).map(YES::equals).orElse(false);
	}
	
	public static <T> Stream<T> stream(Iterable<T> iterable) {
		// Builds a sequential stream. A null iterable throws NullPointerException.
		return StreamSupport.stream(iterable.spliterator(), false);
	}
	
	/**
	 * Handling {@code ThrowableSupplier} as {@code Supplier}
	 */
	public static <T> Supplier<T> supplier(ThrowableSupplier<T> supplier) {
		return () -> {
			try {
				return supplier.get();
			} catch (Exception e) {
				throw ThrowableWrap.wrap(e);
			}
		};
	}
	
	public static <K, V, T> Collector<T, ?, Map<K, V>> toMap(Function<T, K> keyMapping, Function<T, V> valMapping) {
		return Collectors.toMap(keyMapping, valMapping, binaryLastOne());
	}

	public static <R, T> Collector<T, ?, Map<R, T>> toMapByKey(Function<T, R> keyMapping) {
		// Indexes elements by their key, and a later element with the same key replaces the
		// earlier one.
		return Collectors.toMap(keyMapping, defaultMapper(), binaryLastOne());
	}
}

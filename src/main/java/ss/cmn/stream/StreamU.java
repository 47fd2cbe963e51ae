/*
 * Splits a collection into consecutive groups of at most a given size, either lazily as a stream
 * of streams or eagerly as a list of lists or sets. splitToStream computes the group count, and
 * each group streams the source again, skipping the earlier groups. splitToList applies a
 * caller-supplied collector to each group, and the two typed helpers pass in list or set
 * collectors.
 */
package ss.cmn.stream;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StreamU {

	/**
	 * {@link java.util.stream.Stream}版本的splitList方法，
	 *
	 * @see #splitListToListList
	 */
	public static <E> Stream<Stream<E>> splitToStream(Collection<E> items, int itemNumPer) {
		int size = items.size();
		// Ceiling division: 10 items at 4 per group give 2 here, plus 1 for the remainder of 2, so
		// 3 groups. An itemNumPer of zero throws ArithmeticException, and an empty collection
		// gives zero groups.
		int groupCount = size / itemNumPer;
		groupCount+= size%itemNumPer > 0 ? 1 : 0;
		// Each group restarts items.stream() and skips groupIndex*itemNumPer elements, with the
		// product widened to long. In the example, group 2 skips 8 elements and takes the last 2.
		return Stream.iterate(0, i -> i+1).limit(groupCount).map(
				groupIndex -> items.stream().skip(groupIndex * (long) itemNumPer).limit(itemNumPer));
	}

	public static <E> List<List<E>> splitListToListList(List<E> items, int itemPerGroup) {
		return splitToList(items, itemPerGroup, stream -> stream.collect(Collectors.toList()));
	}

	public static <E> List<Set<E>> splitSetToSetList(Set<E> items, int itemPerGroup) {
		return splitToList(items, itemPerGroup, stream -> stream.collect(Collectors.toSet()));
	}

	public static <E, C extends Collection<E>> List<C> splitToList(C items, int itemPerGroup,
			Function<Stream<E>, C> mapper) {
		return splitToStream(items, itemPerGroup).map(mapper).collect(Collectors.toList());
	}
}

package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class ArrayUtil {
	private ArrayUtil() {
	}

	/** The items in their natural order, as a new list. */
	public static <T extends Comparable<? super T>> List<T> sorted(T[] items) {
		return ArraysKt.sorted(items);
	}
}

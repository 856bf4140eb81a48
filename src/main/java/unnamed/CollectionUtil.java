package unnamed;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Kotlin's list helpers (kotlin.collections) for the Java callers. ListUtil and ListOps are the
 * same helpers under the names their callers use.
 */
public class CollectionUtil {
	CollectionUtil() {
	}

	public static <T> List<T> listOf(T[] items) {
		return CollectionsKt.listOf(items);
	}

	/** At most the first n items. */
	public static <T> List<T> take(Iterable<T> items, int n) {
		return CollectionsKt.take(items, n);
	}

	/** A new list of the first items followed by the others. */
	public static <T> List<T> plus(Collection<T> items, Iterable<T> others) {
		return CollectionsKt.plus(items, others);
	}

	/** The item at index, or null when the index is outside the list. */
	public static <T> T getOrNull(List<T> items, int index) {
		return CollectionsKt.getOrNull(items, index);
	}

	/** The first item; NoSuchElementException when there is none. */
	public static <T> T first(Iterable<T> items) {
		return CollectionsKt.first(items);
	}

	/**
	 * The shape of Kotlin's joinToString$default: a null prefix, postfix or truncated takes its
	 * default, and the last int (the defaults mask) changes nothing.
	 */
	public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, CharSequence truncated, int defaults) {
		return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix, -1, truncated == null ? "..." : truncated, null);
	}
}

package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class CollectionsUtil {
	private CollectionsUtil() {
	}

	/** A set of the items in their order. */
	public static <T> Set<T> setOf(T[] items) {
		return SetsKt.setOf(items);
	}
}

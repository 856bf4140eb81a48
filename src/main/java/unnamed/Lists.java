/*
 * Wraps Collections.singletonList, which gives an immutable list holding exactly one item.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class Lists {
	private Lists() {
	}

	public static <T> List<T> singletonList(T item) {
		return Collections.singletonList(item);
	}
}

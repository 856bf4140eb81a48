package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Copies {
	private Copies() {
	}

	/** A copy, so the caller can walk it while the original changes. */
	public static <T> List<T> snapshot(Collection<T> items) {
		return new ArrayList<>(items);
	}
}

package unnamed;

import java.util.Collections;
import java.util.Map;

/** Monitoring annotations of a keyset; an empty set turns monitoring off. */
public final class Annotations {
	public final Map<String, String> entries;

	public Annotations(Map<String, String> entries) {
		this.entries = Collections.unmodifiableMap(entries);
	}
}

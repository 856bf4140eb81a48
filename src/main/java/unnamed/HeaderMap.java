/*
 * Collections.emptyMap is shared and immutable, so callers must copy it before adding headers.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class HeaderMap {
	private HeaderMap() {
	}

	/** No response headers. */
	public static final Map<String, String> EMPTY = Collections.emptyMap();
}

package unnamed;

import java.util.Map;

/** Map builders under the names BrowserText and BrowserPermit use; see Maps. */
public final class MapUtil {
	private MapUtil() {
	}

	public static <K, V> Map<K, V> of(Placeholder... pairs) {
		return Maps.mapOf(pairs);
	}

	public static <K, V> Map<K, V> mapOf(ValuePair[] pairs) {
		return Maps.mapOf(pairs);
	}
}

package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
	private Maps() {
	}

	/** A map of the pairs in their order; a later pair with the same key replaces an earlier one. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapOf(Pair... pairs) {
		Map<K, V> map = new LinkedHashMap<>();
		for (Pair pair : pairs) {
			map.put((K) pair.first, (V) pair.second);
		}
		return map;
	}
}

package unnamed;

import java.util.Map;

public final class Collect {
	private Collect() {
	}

	/** The headers as an ordered name-to-value map; see Maps. */
	public static Map<String, String> mapOf(Header... headers) {
		return Maps.mapOf(headers);
	}
}

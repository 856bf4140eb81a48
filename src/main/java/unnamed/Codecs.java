package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * How a channel turns the JSON text of a call into its arguments and a reply back into JSON text.
 * STANDARD gives Map, ArrayList, String, Integer, Long, Double, Boolean or null; JSON gives
 * JSONObject and JSONArray as they are.
 */
public final class Codecs {
	public static final Codecs STANDARD = new Codecs(false);
	public static final Codecs JSON = new Codecs(true);

	private final boolean json;

	private Codecs(boolean json) {
		this.json = json;
	}

	/** Empty text means no arguments. */
	public Object decode(String text) throws JSONException {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		Object value = new JSONTokener(text).nextValue();
		return json ? (value == JSONObject.NULL ? null : value) : plain(value);
	}

	public String encode(Object value) {
		Object wrapped = JSONObject.wrap(value);
		return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
	}

	private static Object plain(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map<String, Object> map = new LinkedHashMap<>();
			for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, plain(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(plain(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}

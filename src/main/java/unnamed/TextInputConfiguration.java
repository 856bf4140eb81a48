package unnamed;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The configuration a text client sends with TextInput.setClient. */
public class TextInputConfiguration {
	/** The input type names the UI sends; the index is the type, 11 ("none") wants no soft keyboard. */
	private static final List<String> INPUT_TYPES = Arrays.asList("text", "multiline", "number", "phone", "datetime",
			"emailAddress", "url", "visiblePassword", "name", "address", "webSearch", "none", "twitter");

	public final InputType inputType;
	public final AutofillInfo autofillInfo;

	public TextInputConfiguration(InputType inputType, AutofillInfo autofillInfo) {
		this.inputType = inputType;
		this.autofillInfo = autofillInfo;
	}

	/** Reads {"inputType": {"name": "TextInputType.<name>"}, "autofill": {"uniqueIdentifier": id}?}. */
	public static TextInputConfiguration fromJson(JSONObject json) throws JSONException, NoSuchFieldException {
		String name = json.getJSONObject("inputType").getString("name");
		int type = INPUT_TYPES.indexOf(name.substring(name.indexOf('.') + 1));
		if (type < 0) {
			throw new NoSuchFieldException("No input type " + name);
		}
		JSONObject autofill = json.optJSONObject("autofill");
		return new TextInputConfiguration(new InputType(type), autofill == null ? null : new AutofillInfo(autofill.getString("uniqueIdentifier")));
	}

	public static class InputType {
		public final int type;

		public InputType(int type) {
			this.type = type;
		}
	}

	/** The autofill field of a client. */
	public static class AutofillInfo {
		public final String id;

		public AutofillInfo(String id) {
			this.id = id;
		}
	}
}

package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** The text being edited, as TextInput.setEditingState sends it. */
public class TextEditState {
	public final String text;

	public TextEditState(String text) {
		this.text = text;
	}

	/** Text and selection are required (the selection is checked but not kept). */
	public static TextEditState fromJson(JSONObject json) throws JSONException {
		json.getInt("selectionBase");
		json.getInt("selectionExtent");
		return new TextEditState(json.getString("text"));
	}
}

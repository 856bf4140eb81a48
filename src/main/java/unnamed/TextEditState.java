package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** The text being edited, with its selection and composing range, as TextInput.setEditingState sends it. */
public class TextEditState {
	public final String text;
	public final int selectionBase;
	public final int selectionExtent;
	public final int composingBase;
	public final int composingExtent;

	public TextEditState(String text, int selectionBase, int selectionExtent, int composingBase, int composingExtent) {
		this.text = text;
		this.selectionBase = selectionBase;
		this.selectionExtent = selectionExtent;
		this.composingBase = composingBase;
		this.composingExtent = composingExtent;
	}

	/** Text and selection are required; a missing composing range is -1. */
	public static TextEditState fromJson(JSONObject json) throws JSONException {
		return new TextEditState(json.getString("text"), json.getInt("selectionBase"), json.getInt("selectionExtent"),
				json.optInt("composingBase", -1), json.optInt("composingExtent", -1));
	}
}

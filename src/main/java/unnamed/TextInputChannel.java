package unnamed;

import android.graphics.Rect;

import io.flutter.plugin.editing.TextInputPlugin;

/** The text-input channel's work on the engine's text-input plugin. */
public class TextInputChannel {
	public final TextInputPlugin plugin;

	public TextInputChannel(TextInputPlugin plugin) {
		this.plugin = plugin;
	}

	/** A text client takes the input with its configuration and a fresh edit state; the input method restarts before its next edit. */
	public void setClient(int id, TextInputConfiguration configuration) {
		plugin.inputTarget = new ViewState(2, id);
		plugin.configuration = configuration;
		plugin.updateAutofillField(configuration);
		plugin.editable = new TextInputPlugin.Editing(plugin);
		plugin.restartInputPending = true;
		plugin.lastClientRect = null;
	}

	/** The UI's text and selection replace the plugin's; a pending input restart runs now. */
	public void setEditingState(TextEditState state) {
		plugin.editable.state = state;
		if (plugin.restartInputPending) {
			plugin.inputMethodManager.restartInput(plugin.view);
			plugin.restartInputPending = false;
		}
	}

	/** The client's box (width x height) moved by the 4x4 column-major transform becomes the rect it covers in the view. */
	public void setEditableSizeAndTransform(double width, double height, double[] transform) {
		double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
		for (int corner = 0; corner < 4; corner++) {
			double x = (corner & 1) * width;
			double y = (corner >> 1) * height;
			double w = transform[3] * x + transform[7] * y + transform[15];
			double screenX = (transform[0] * x + transform[4] * y + transform[12]) / w;
			double screenY = (transform[1] * x + transform[5] * y + transform[13]) / w;
			left = Math.min(left, screenX);
			top = Math.min(top, screenY);
			right = Math.max(right, screenX);
			bottom = Math.max(bottom, screenY);
		}
		plugin.lastClientRect = new Rect((int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(right), (int) Math.ceil(bottom));
	}
}

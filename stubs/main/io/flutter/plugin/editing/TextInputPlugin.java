// Stands in for the UI engine's text-input plugin (io.flutter.plugin.editing.TextInputPlugin):
// the view the UI is drawn in, the input method and autofill managers, and the current client.
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;

import unnamed.TextEditState;
import unnamed.TextInputConfiguration;
import unnamed.ViewState;

public class TextInputPlugin {
	public final View view;
	public final InputMethodManager inputMethodManager;
	public final AutofillManager autofillManager;
	public ViewState inputTarget = new ViewState(1, 0); // who gets the input
	public TextInputConfiguration configuration; // the current client's configuration
	public Object autofillField; // the current client's autofill field, or null
	public Editing editable = new Editing(null); // the text being edited
	public boolean restartInputPending; // the input method restarts before the next edit
	public Object lastInputConnection; // a platform view's input connection kept locked, or null
	public Rect lastClientRect; // the client's box in the view

	public TextInputPlugin(View view) {
		this.view = view;
		inputMethodManager = view.getContext().getSystemService(InputMethodManager.class);
		autofillManager = view.getContext().getSystemService(AutofillManager.class);
	}

	/** The user leaves the client's autofill field. */
	public void notifyViewExited() {
		if (autofillManager != null && configuration != null && configuration.autofillInfo != null) {
			autofillManager.notifyViewExited(view, configuration.autofillInfo.id.hashCode());
		}
	}

	/** Takes the autofill field of a configuration, or none. */
	public void updateAutofillField(TextInputConfiguration configuration) {
		autofillField = configuration == null ? null : configuration.autofillInfo;
	}

	/** The edit state of a client and the plugin that follows its changes. */
	public static class Editing {
		public TextEditState state;
		public TextInputPlugin listener;

		public Editing(TextInputPlugin listener) {
			this.listener = listener;
		}

		/** The plugin stops following this edit state. */
		public void removeListener(TextInputPlugin plugin) {
			if (listener == plugin) {
				listener = null;
			}
		}
	}
}

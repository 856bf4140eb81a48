// Stands in for the UI engine's text-input plugin (its compiled name io.flutter.plugin.editing.b):
// the view the UI is drawn in, the input method and autofill managers, and the current client.
package io.flutter.plugin.editing;

import android.graphics.Rect;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;

import unnamed.TextEditState;
import unnamed.TextInputConfiguration;
import unnamed.ViewState;

public class b {
	public final View a;
	public final InputMethodManager b;
	public final AutofillManager c;
	public ViewState e = new ViewState(1, 0); // who gets the input
	public TextInputConfiguration f; // the current client's configuration
	public Object g; // the current client's autofill field, or null
	public Editing h = new Editing(null); // the text being edited
	public boolean i; // the input method restarts before the next edit
	public Object j; // a platform view's input connection kept locked, or null
	public Rect m; // the client's box in the view

	public b(View view) {
		a = view;
		b = view.getContext().getSystemService(InputMethodManager.class);
		c = view.getContext().getSystemService(AutofillManager.class);
	}

	/** The user leaves the client's autofill field. */
	public void d() {
		if (c != null && f != null && f.autofillInfo != null) {
			c.notifyViewExited(a, f.autofillInfo.id.hashCode());
		}
	}

	/** Takes the autofill field of a configuration, or none. */
	public void e(TextInputConfiguration configuration) {
		g = configuration == null ? null : configuration.autofillInfo;
	}

	/** The edit state of a client and the plugin that follows its changes. */
	public static class Editing {
		public TextEditState state;
		public b listener;

		public Editing(b listener) {
			this.listener = listener;
		}

		/** The plugin stops following this edit state. */
		public void e(b plugin) {
			if (listener == plugin) {
				listener = null;
			}
		}
	}
}

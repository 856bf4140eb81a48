package unnamed;

import android.view.View;

/** Reads and sets the content sensitivity of the view the UI is drawn in (0 auto, 1 sensitive, 2 not sensitive). */
public class SensitiveContentChannel {
	private final View view;

	public SensitiveContentChannel(View view) {
		this.view = view;
	}

	public int getContentSensitivity() {
		return view.getContentSensitivity();
	}

	public void setContentSensitivity(int sensitivity) {
		view.setContentSensitivity(sensitivity);
	}
}

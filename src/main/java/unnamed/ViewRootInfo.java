package unnamed;

import android.view.WindowInsets;

/** The window insets of a view's root. */
public class ViewRootInfo {
	public final WindowInsets insets;

	public ViewRootInfo(WindowInsets insets) {
		this.insets = insets;
	}
}

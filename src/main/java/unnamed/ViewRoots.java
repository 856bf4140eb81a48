package unnamed;

import android.view.View;
import android.view.WindowInsets;

/** Finds the root insets of a view. */
public final class ViewRoots {
	/** Null while the view is not attached to a window. */
	public static ViewRootInfo of(View view) {
		WindowInsets insets = view.getRootWindowInsets();
		return insets == null ? null : new ViewRootInfo(insets);
	}
}

package unnamed;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/** One feature of the WebView's support glue, under the name the provider lists it by. */
public class Feature {
	private final String glueName;

	public Feature(String glueName) {
		this.glueName = glueName;
	}

	/** Asked of the provider each time; false when the WebView has no support glue. */
	public boolean isSupported() {
		return BoundaryInterfaceReflectionUtil.containsFeature(WebViewGlue.features(), glueName);
	}
}

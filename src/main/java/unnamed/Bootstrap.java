package unnamed;

/** Loads the WebView's support glue before any of its features is asked for. */
public final class Bootstrap {
	private Bootstrap() {
	}

	public static void init() {
		if (WebViewGlue.factory == null) {
			throw Features.unsupported();
		}
	}
}

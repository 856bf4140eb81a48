package unnamed;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * The WebView provider's support glue, found once as a provider's is: its class is looked up by
 * name in the WebView's class loader (the app's when the platform names none) and asked for its
 * factory.
 */
public final class WebViewGlue {
	/** Null when the WebView has no support glue. */
	public static final WebViewFactoryHandler factory = find();

	private WebViewGlue() {
	}

	private static WebViewFactoryHandler find() {
		try {
			ClassLoader loader = WebView.getWebViewClassLoader();
			if (loader == null) {
				loader = WebViewGlue.class.getClassLoader();
			}
			Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, loader);
			InvocationHandler provider = (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
			// Type 3 is the WebView factory role of the adapter.
			return new MultiTypeHandler(3, BoundaryProxy.create(WebViewProviderFactoryBoundaryInterface.class, provider));
		} catch (ReflectiveOperationException | RuntimeException missing) {
			return null;
		}
	}

	/** The names the provider lists now; none without glue. */
	static String[] features() {
		return factory == null ? new String[0] : factory.getSupportedFeatures();
	}
}

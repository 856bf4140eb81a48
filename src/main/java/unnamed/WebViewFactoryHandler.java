package unnamed;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/** The WebView provider's factory as the app sees it: features and the glue's top objects. */
public interface WebViewFactoryHandler {
	String[] getSupportedFeatures();

	ProfileStoreBoundaryInterface getProfileStore();

	ProxyControllerBoundaryInterface getProxyController();

	StaticsBoundaryInterface getStatics();

	WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();
}

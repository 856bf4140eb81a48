package unnamed;

import java.lang.reflect.InvocationHandler;

/** BoundaryProxy under the name the WebView factory adapter calls. */
public final class ProxyUtil {
	public static <T> T createProxy(Class<T> boundary, InvocationHandler handler) {
		return BoundaryProxy.create(boundary, handler);
	}
}

package unnamed;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Turns an InvocationHandler handed over by the WebView provider into a proxy of the given
 * boundary interface. A null handler gives null.
 */
public class BoundaryProxy {
	public static <T> T create(Class<T> boundary, InvocationHandler handler) {
		return BoundaryInterfaceReflectionUtil.castToSuppLibClass(boundary, handler);
	}
}

package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class ResourceUtil {
	private ResourceUtil() {
	}

	/**
	 * Closes the resource (a null one is skipped). With a cause, a failure to close is added to it
	 * as suppressed instead of thrown, so the cause stays the one the caller rethrows.
	 */
	public static void closeFinally(Closeable resource, Throwable cause) throws IOException {
		if (resource == null) {
			return;
		}
		if (cause == null) {
			resource.close();
			return;
		}
		try {
			resource.close();
		} catch (Throwable closing) {
			cause.addSuppressed(closing);
		}
	}
}

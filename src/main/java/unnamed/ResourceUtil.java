package unnamed;

import java.io.Closeable;
import java.io.IOException;

import kotlin.io.CloseableKt;

public final class ResourceUtil {
	private ResourceUtil() {
	}

	/**
	 * Closes the resource (a null one is skipped). With a cause, a failure to close is added to it
	 * as suppressed instead of thrown, so the cause stays the one the caller rethrows.
	 */
	public static void closeFinally(Closeable resource, Throwable cause) throws IOException {
		CloseableKt.closeFinally(resource, cause);
	}
}

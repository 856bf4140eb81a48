// Stands in for the UI engine's native bridge: it records the decoded size of each image tile,
// which the engine would read to lay the tile out.
package io.flutter.embedding.engine;

import android.util.Size;

import java.util.HashMap;
import java.util.Map;

public class FlutterJNI {
	private static final Map<Long, Size> sizes = new HashMap<>();

	/** The image behind the tile handle decodes to width x height. */
	public static synchronized void nativeImageHeaderCallback(long handle, int width, int height) {
		sizes.put(handle, new Size(width, height));
	}

	/** The size recorded for the tile, or null. */
	public static synchronized Size sizeOf(long handle) {
		return sizes.get(handle);
	}
}

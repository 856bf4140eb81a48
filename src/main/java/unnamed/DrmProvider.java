package unnamed;

import android.os.Looper;

/** Hands out DRM sessions for formats. */
public interface DrmProvider {
	BitmapHolder acquireSession(DrmEventDispatcher drmEventDispatcher, Format format);

	void prepare(Looper looper, PlayerId playerId);

	int supportsContent(Format format);
}

/*
 * DRM provider that never opens a working session: content with DRM init data gets an error
 * session built with code 6001, content without it gets null, and prepare does nothing.
 */
package unnamed;

import android.os.Looper;

public final class DrmSessionManager implements DrmProvider {
	@Override
	public final BitmapHolder acquireSession(DrmEventDispatcher drmEventDispatcher, Format format) {
		if (format.drmInitData == null) {
			return null;
		}
		return new BitmapHolder(new ErrorDrmSession(new UnsupportedMediaDrm(), 6001));
	}

	@Override
	public final void prepare(Looper looper, PlayerId playerId) {
	}

	@Override
	public final int supportsContent(Format format) {
		if (format.drmInitData != null) {
			return 1;
		}
		return 0;
	}
}

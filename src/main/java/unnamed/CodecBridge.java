package unnamed;

import android.os.Bundle;

/** A media codec as the player drives it. */
public interface CodecBridge {
	void start();

	void setParameters(Bundle bundle);

	void queueInputBuffer(int index, int size, long presentationTimeUs, int flags);

	void queueSecureInputBuffer(int index, CryptoInfoHolder info, long presentationTimeUs, int flags);

	void flush();

	void shutdown();
}

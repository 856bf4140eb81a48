package unnamed;

import android.os.Bundle;

/** A media codec as the player drives it. */
public interface CodecBridge {
	void start();

	void setParameters2(Bundle bundle);

	void queueInputBuffer2(int index, int size, long presentationTimeUs, int flags);

	void queueSecureInputBuffer2(int index, CryptoInfoHolder info, long presentationTimeUs, int flags);

	void flush();

	void shutdown();
}

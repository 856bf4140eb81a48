package unnamed;

import android.net.Uri;

import java.io.IOException;

/** Prepares playback and reads its manifest. */
public interface PlaybackProvider {
	void onPrepare();

	Object parseXml(Uri uri, InputSource inputStream) throws IOException;
}

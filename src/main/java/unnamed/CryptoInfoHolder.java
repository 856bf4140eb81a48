package unnamed;

import android.media.MediaCodec;

/** The encryption details of one secure input buffer. */
public class CryptoInfoHolder {
	public final MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
}

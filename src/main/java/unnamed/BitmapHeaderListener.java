/*
 * Runs when ImageDecoder has read an image header, sets the target color space and applies the
 * shared decoder settings, then passes the image width and height to Flutter's native code.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class BitmapHeaderListener implements ImageDecoder.OnHeaderDecodedListener {

	public final BitmapHolder target;


	public BitmapHeaderListener(BitmapHolder targetHolder) {
		this.target = targetHolder;
	}

	@Override public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
		decoder.setTargetColorSpace(ColorSpaceApi.targetColorSpace());
		ImageDecoderApi.configure(decoder);
		ImageHeaderTarget tile = (ImageHeaderTarget) target.value;
		// The holder's value may be unset, and then no size is reported.
		if (tile != null) {
			Size size = info.getSize();
			FlutterJNI.nativeImageHeaderCallback(tile.handle, size.getWidth(), size.getHeight());
		}
	}
}

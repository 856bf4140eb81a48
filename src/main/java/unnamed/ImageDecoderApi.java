package unnamed;

import android.graphics.ImageDecoder;

/** Decoder settings for images the engine copies out: software memory. */
public final class ImageDecoderApi {
	private ImageDecoderApi() {
	}

	public static void configure(ImageDecoder decoder) {
		decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
	}
}

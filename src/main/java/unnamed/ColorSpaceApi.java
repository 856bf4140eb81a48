package unnamed;

import android.graphics.ColorSpace;

/** The colour space images are decoded to. */
public final class ColorSpaceApi {
	private ColorSpaceApi() {
	}

	public static ColorSpace targetColorSpace() {
		return ColorSpace.get(ColorSpace.Named.SRGB);
	}
}

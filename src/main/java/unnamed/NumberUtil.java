package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's number parsing; NumberParsing is the same under the name its callers use. */
public class NumberUtil {
	NumberUtil() {
	}

	/** The decimal number, or null when the text is not one or does not fit an int. */
	public static Integer toIntOrNull(String text) {
		return StringsKt.toIntOrNull(text);
	}

	public static Long toLongOrNull(String text) {
		return StringsKt.toLongOrNull(text);
	}
}

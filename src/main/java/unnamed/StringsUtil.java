package unnamed;

/** The string helpers of TextUtil under the name its callers use. */
public final class StringsUtil extends TextUtil {
	private StringsUtil() {
	}
}

package unnamed;

/** The string helpers of TextUtil under the name its callers use. */
public final class StringExt extends TextUtil {
	private StringExt() {
	}

	public static String truncate(int n, String text) {
		return take(n, text);
	}
}

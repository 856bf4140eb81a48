package unnamed;

/** The string helpers of TextUtil under the name its callers use. */
public final class StringTests extends TextUtil {
	private StringTests() {
	}
}

package unnamed;

/** The string helpers of TextUtil under the name its callers use. */
public final class StringChecks extends TextUtil {
	private StringChecks() {
	}
}

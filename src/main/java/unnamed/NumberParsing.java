package unnamed;

/** The number parsing of NumberUtil under the name its callers use. */
public final class NumberParsing extends NumberUtil {
	private NumberParsing() {
	}
}

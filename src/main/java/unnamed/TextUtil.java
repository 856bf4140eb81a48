package unnamed;

import java.util.Arrays;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * Kotlin's string helpers (kotlin.text) for the Java callers. StringExt, StringOps, StringTests,
 * StringChecks and StringsUtil are the same helpers under the names their callers use.
 */
public class TextUtil {
	TextUtil() {
	}

	/** The text without leading and trailing whitespace. */
	public static CharSequence trim(CharSequence text) {
		return StringsKt.trim(text);
	}

	/** The text before the first delimiter, or the whole text when there is none. */
	public static String substringBefore(String text, char delimiter) {
		return StringsKt.substringBefore(text, delimiter, text);
	}

	/** The text after the first delimiter, or the whole text when there is none. */
	public static String substringAfter(String text, char delimiter) {
		return StringsKt.substringAfter(text, delimiter, text);
	}

	/** At most the first n chars. */
	public static String take(int n, String text) {
		return StringsKt.take(text, n);
	}

	public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
		return StringsKt.contains(text, other, ignoreCase);
	}

	public static boolean containsText(CharSequence text, CharSequence other, boolean ignoreCase) {
		return contains(text, other, ignoreCase);
	}

	public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
		return StringsKt.startsWith(text, prefix, ignoreCase);
	}

	public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
		return StringsKt.endsWith(text, suffix, ignoreCase);
	}

	/**
	 * Index of the first such char, or -1: the shape of Kotlin's indexOf$default with start and
	 * ignoreCase left at their defaults; the int is the defaults mask, not a start index.
	 */
	public static int indexOf(CharSequence text, char c, int defaults) {
		return StringsKt.indexOf(text, c, 0, false);
	}

	public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase) {
		return StringsKt.indexOf(text, other, startIndex, ignoreCase);
	}

	/** The shape of Kotlin's indexOf$default; the last int (the defaults mask) changes nothing. */
	public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase, int defaults) {
		return indexOf(text, other, startIndex, ignoreCase);
	}

	public static int lastIndexOfColon(String text) {
		return text.lastIndexOf(':');
	}

	/** The parts between the delimiters, empty parts kept, like Kotlin's split. */
	public static List<String> split(CharSequence text, char[] delimiters) {
		return StringsKt.split(text, delimiters, false, 0);
	}

	public static List<String> split(CharSequence text, String[] delimiters) {
		return StringsKt.split(text, delimiters, false, 0);
	}

	/**
	 * As split; with no delimiter chars given, the words between runs of whitespace, e.g.
	 * "HTTP/1.1 200 OK" gives [HTTP/1.1, 200, OK].
	 */
	public static List<String> splitChars(CharSequence text, char[] delimiters) {
		if (delimiters.length > 0) {
			return split(text, delimiters);
		}
		return Arrays.asList(trim(text).toString().split("\\s+"));
	}
}

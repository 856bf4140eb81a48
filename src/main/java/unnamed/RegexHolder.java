package unnamed;

import java.util.regex.Pattern;

/** A compiled regex, like Kotlin's Regex. */
public final class RegexHolder {
	public final Pattern pattern;

	public RegexHolder(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}
}

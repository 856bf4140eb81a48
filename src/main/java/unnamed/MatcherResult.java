package unnamed;

import java.util.regex.Matcher;

/** A RegexMatch under the name its callers use. */
public final class MatcherResult extends RegexMatch {
	public MatcherResult(Matcher matcher, String input) {
		super(matcher, input);
	}
}

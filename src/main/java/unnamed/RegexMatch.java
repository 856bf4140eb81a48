package unnamed;

import java.util.List;
import java.util.regex.Matcher;

/**
 * One match of a regex in input, like Kotlin's MatchResult, taken from the matcher's current
 * match. MatcherResult is the same under the name its callers use.
 */
public class RegexMatch {
	private final GroupValues groups;

	public RegexMatch(Matcher matcher, String input) {
		// The groups are read from the matcher; input is the text it matched against.
		this.groups = new MatchGroups(matcher.toMatchResult());
	}

	/** A MatchGroups, so callers may cast it to MatchGroups or GroupValues. */
	public List<String> groupValues() {
		return groups;
	}
}

package unnamed;

import java.util.AbstractList;
import java.util.regex.MatchResult;

/**
 * The groups of one regex match, like Kotlin's groupValues: item i is group i, or "" when that
 * group took no part in the match. MatchGroups is the same list under the name its callers use.
 */
public class GroupValues extends AbstractList<String> {
	private final MatchResult match;

	GroupValues(MatchResult match) {
		this.match = match;
	}

	@Override
	public String get(int index) {
		String group = match.group(index);
		return group == null ? "" : group;
	}

	@Override
	public int size() {
		return match.groupCount() + 1;
	}
}

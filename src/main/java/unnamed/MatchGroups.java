package unnamed;

import java.util.regex.MatchResult;

/** The group list of GroupValues under the name its callers use. */
public final class MatchGroups extends GroupValues {
	MatchGroups(MatchResult match) {
		super(match);
	}
}

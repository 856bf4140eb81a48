package unnamed;

import java.util.List;

/** UserAgentMetadata under the name the engine sets on its WebViews. */
public class UserAgentOverride extends UserAgentMetadata {
	public UserAgentOverride(List brandVersionList, String fullVersion, String platform, String platformVersion, String architecture,
			String model, boolean mobile, int bitness, boolean wow64, List formFactors) {
		super(brandVersionList, fullVersion, platform, platformVersion, architecture, model, mobile, bitness, wow64, formFactors);
	}
}

package unnamed;

import java.util.List;

/**
 * User-agent client-hint metadata of a WebView: brands (BrandVersion entries), full version,
 * platform and its version, architecture, model, mobile, bitness, wow64 and form factors.
 */
public class UserAgentMetadata {
	public final List brandVersionList;
	public final String fullVersion;
	public final String platform;
	public final String platformVersion;
	public final String architecture;
	public final String model;
	public final boolean mobile;
	public final int bitness;
	public final boolean wow64;
	public final List formFactors;

	public UserAgentMetadata(List brandVersionList, String fullVersion, String platform, String platformVersion, String architecture,
			String model, boolean mobile, int bitness, boolean wow64, List formFactors) {
		this.brandVersionList = brandVersionList;
		this.fullVersion = fullVersion;
		this.platform = platform;
		this.platformVersion = platformVersion;
		this.architecture = architecture;
		this.model = model;
		this.mobile = mobile;
		this.bitness = bitness;
		this.wow64 = wow64;
		this.formFactors = formFactors;
	}
}

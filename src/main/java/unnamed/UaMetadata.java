package unnamed;

import java.util.List;

/** UserAgentMetadata under the name ChromeHints uses; brands is brandVersionList, of BrandEntry. */
public final class UaMetadata extends UserAgentOverride {
	public final List brands;

	public UaMetadata(List brands, String fullVersion, String platform, String platformVersion, String architecture,
			String model, boolean mobile, int bitness, boolean wow64, List formFactors) {
		super(brands, fullVersion, platform, platformVersion, architecture, model, mobile, bitness, wow64, formFactors);
		this.brands = brands;
	}
}

/*
 * Gathers the ten parts of a UaMetadata in public fields, and build passes them in constructor
 * order; a field never set stays null, false or 0.
 */
package unnamed;

import java.util.List;

/** Collects the parts of a UaMetadata. */
public final class UaMetadataBuilder {
	public List brands;
	public String fullVersion;
	public String platform;
	public String platformVersion;
	public String architecture;
	public String model;
	public boolean mobile;
	public int bitness;
	public boolean wow64;
	public List formFactors;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public UaMetadata build() {
		return new UaMetadata(brands, fullVersion, platform, platformVersion, architecture, model, mobile, bitness, wow64, formFactors);
	}
}

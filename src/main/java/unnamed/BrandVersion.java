package unnamed;

/** One brand of user-agent metadata: its name, major version and full version (extra). */
public class BrandVersion {
	public final String brand;
	public final String version;
	public final String extra;

	public BrandVersion(String brand, String version, String extra) {
		this.brand = brand;
		this.version = version;
		this.extra = extra;
	}
}

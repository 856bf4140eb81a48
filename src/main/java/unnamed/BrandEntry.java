package unnamed;

/** BrandVersion under the name ChromeHints uses: brand, major version, full version. */
public final class BrandEntry extends BrandVersion {
	public BrandEntry(String brand, String major, String full) {
		super(brand, major, full);
	}
}

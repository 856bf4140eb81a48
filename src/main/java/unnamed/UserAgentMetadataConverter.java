package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Reads the map a WebView gives for its user-agent metadata (keys as in setUserAgentMetadata). */
public final class UserAgentMetadataConverter {
	private UserAgentMetadataConverter() {
	}

	/** A missing key gives null text, an empty list, false or 0. */
	public static UaMetadata toUserAgentMetadata(Map<String, Object> map) {
		List brands = new ArrayList();
		String[][] brandVersions = (String[][]) map.get("BRAND_VERSION_LIST");
		if (brandVersions != null) {
			for (String[] entry : brandVersions) {
				brands.add(new BrandEntry(entry[0], entry[1], entry[2]));
			}
		}
		String[] formFactors = (String[]) map.get("FORM_FACTORS");
		return new UaMetadata(brands, (String) map.get("FULL_VERSION"), (String) map.get("PLATFORM"), (String) map.get("PLATFORM_VERSION"),
				(String) map.get("ARCHITECTURE"), (String) map.get("MODEL"), Boolean.TRUE.equals(map.get("MOBILE")),
				map.get("BITNESS") == null ? 0 : (Integer) map.get("BITNESS"), Boolean.TRUE.equals(map.get("WOW64")),
				formFactors == null ? new ArrayList() : new ArrayList(Arrays.asList(formFactors)));
	}
}

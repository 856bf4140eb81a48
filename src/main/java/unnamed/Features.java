package unnamed;

/** The glue features the engine asks for, and the error thrown when one is missing. */
public final class Features {
	public static final Feature PROFILE_STORE = new Feature(org.chromium.support_lib_boundary.util.Features.MULTI_PROFILE);
	public static final Feature CUSTOM_HEADERS = new Feature(org.chromium.support_lib_boundary.util.Features.CUSTOM_REQUEST_HEADERS);
	public static final Feature WEB_STORAGE = new Feature(org.chromium.support_lib_boundary.util.Features.WEB_STORAGE_DELETE_BROWSING_DATA);
	/** Guards user-agent metadata on WebSettings, form factors included. */
	public static final WebFeature USER_AGENT_METADATA = new WebFeature(org.chromium.support_lib_boundary.util.Features.USER_AGENT_METADATA);
	public static final WebFeature SETTINGS = USER_AGENT_METADATA;

	private Features() {
	}

	public static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("This WebView does not support the call");
	}

	/** The feature with a public name; where the glue lists it under another name, that one. */
	static Feature named(String name) {
		switch (name) {
			case "PROXY_OVERRIDE":
				return new Feature(org.chromium.support_lib_boundary.util.Features.PROXY_OVERRIDE);
			case "DELETE_BROWSING_DATA":
				return WEB_STORAGE;
			default:
				return new Feature(name);
		}
	}
}

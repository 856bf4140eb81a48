package unnamed;

import android.webkit.WebSettings;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/** The glue's side of one WebSettings: its user-agent metadata, read and written. */
public final class SettingsBridge {
	final MultiTypeHandler adapter;

	private SettingsBridge(MultiTypeHandler adapter) {
		this.adapter = adapter;
	}

	public static SettingsBridge from(WebSettings settings) {
		WebSettingsBoundaryInterface boundary = BoundaryProxy.create(WebSettingsBoundaryInterface.class, ((WebkitToCompatConverterBoundaryInterface) WebkitConverterHolder.converter.target).convertSettings(settings));
		// Type 4 is the WebSettings role of the adapter.
		return new SettingsBridge(new MultiTypeHandler(4, boundary));
	}

	public UaMetadata getUserAgentMetadata() {
		return (UaMetadata) adapter.getUserAgentMetadata();
	}

	public void setUserAgentMetadata(UserAgentMetadata metadata) {
		adapter.setUserAgentMetadata(metadata);
	}
}

package unnamed;

import android.webkit.WebSettings;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

/**
 * Glue settings every WebView gets, where the WebView offers them: the Payment Request API on and
 * WebAuthn answered as a browser.
 */
public final class WebSettingsTweaks {
	private WebSettingsTweaks() {
	}

	public static void apply(WebSettings settings) {
		boolean payments = IntrinsicsUtil.isFeatureSupported("PAYMENT_REQUEST");
		boolean webauthn = IntrinsicsUtil.isFeatureSupported("WEB_AUTHENTICATION");
		if (!payments && !webauthn) {
			return;
		}
		MultiTypeHandler adapter = SettingsBridge.from(settings).adapter;
		if (payments) {
			adapter.setPaymentRequestEnabled(true);
		}
		if (webauthn) {
			adapter.setWebauthnSupport(WebSettingsBoundaryInterface.WebauthnSupport.BROWSER);
		}
	}
}

// Stands in for the WebView renderer's support glue, which a WebView provider ships and this host
// lacks: it answers the support library's boundary interfaces (org.chromium.support_lib_boundary)
// as a provider would, found the same way (this class by name, then createWebViewProviderFactory).
// It keeps the state a renderer would act on: features, proxy override, the "Default" profile's
// headers, user-agent metadata per WebSettings, browsing-data deletion. JavaScript is not run.
package org.chromium.support_lib_glue;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
	/** The features listed to the app; a test may take one out. */
	public static final Set<String> FEATURES = Collections.synchronizedSet(new LinkedHashSet<>(Arrays.asList(
			Features.PROXY_OVERRIDE, Features.USER_AGENT_METADATA, Features.MULTI_PROFILE, Features.CUSTOM_REQUEST_HEADERS,
			Features.WEB_STORAGE_DELETE_BROWSING_DATA, Features.PAYMENT_REQUEST, Features.WEB_AUTHENTICATION)));
	/** The proxy override in force, as {scheme filter, proxy URL} rules and bypass rules; null when none. */
	public static volatile String[][] proxyRules;
	public static volatile String[] proxyBypass;
	/** Headers the "Default" profile adds: name -> value -> origin rules. */
	public static final Map<String, Map<String, Set<String>>> HEADERS = Collections.synchronizedMap(new LinkedHashMap<>());
	/** How many times all browsing data was deleted. */
	public static volatile int deletions;
	/** What was set on each WebSettings through the glue, by property name. */
	private static final Map<WebSettings, Map<String, Object>> SETTINGS = Collections.synchronizedMap(new WeakHashMap<>());

	private SupportLibReflectionUtil() {
	}

	public static InvocationHandler createWebViewProviderFactory() {
		return new Part("factory", null);
	}

	/** One boundary object of the glue; role says which, subject is the android.webkit object behind it. */
	private static final class Part implements InvocationHandler {
		private final String role;
		private final Object subject;

		Part(String role, Object subject) {
			this.role = role;
			this.subject = subject;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			switch (role + "." + name) {
				case "factory.getSupportedFeatures":
					return FEATURES.toArray(new String[0]);
				case "factory.getProxyController":
				case "factory.getProfileStore":
				case "factory.getWebkitToCompatConverter":
					return new Part(name.substring(3), null);
				case "ProxyController.setProxyOverride":
					proxyRules = (String[][]) args[0];
					proxyBypass = (String[]) args[1];
					((Executor) args[3]).execute((Runnable) args[2]);
					return null;
				case "ProfileStore.getProfile":
					return "Default".equals(args[0]) ? new Part("profile", null) : null;
				case "profile.addOriginMatchedHeader":
					HEADERS.computeIfAbsent((String) args[0], k -> new LinkedHashMap<>())
							.computeIfAbsent((String) args[1], k -> new LinkedHashSet<>()).addAll((Set<String>) args[2]);
					return null;
				case "WebkitToCompatConverter.convertSettings":
					return new Part("settings", args[0]);
				case "WebkitToCompatConverter.convertWebStorage":
					return new Part("storage", args[0]);
				case "settings.getUserAgentMetadataMap":
					Map<String, Object> meta = defaultMetadata();
					Map<String, Object> set = (Map<String, Object>) settings().get("UserAgentMetadataFromMap");
					if (set != null) {
						meta.putAll(set);
					}
					return meta;
				case "storage.deleteBrowsingData":
					((WebStorage) subject).deleteAllData();
					CookieManager.getInstance().removeAllCookies(null);
					deletions++;
					((Executor) args[0]).execute((Runnable) args[1]);
					return null;
				default:
					if (role.equals("settings") && name.startsWith("set")) {
						settings().put(name.substring(3), args[0]);
						return null;
					}
					throw new UnsupportedOperationException("no glue for " + role + "." + name);
			}
		}

		private Map<String, Object> settings() {
			return SETTINGS.computeIfAbsent((WebSettings) subject, k -> new HashMap<>());
		}
	}

	/** What a WebView reports before the app sets anything: its own Chromium version, this device. */
	private static Map<String, Object> defaultMetadata() {
		Matcher chrome = Pattern.compile("Chrome/((\\d+)[\\d.]*)").matcher(WebSettings.getDefaultUserAgent(null));
		String full = chrome.find() ? chrome.group(1) : "0.0.0.0";
		String major = full.split("\\.")[0];
		Map<String, Object> meta = new HashMap<>();
		meta.put("BRAND_VERSION_LIST", new String[][]{{"Android WebView", major, full}, {"Chromium", major, full}});
		meta.put("FULL_VERSION", full);
		meta.put("PLATFORM", "Android");
		meta.put("PLATFORM_VERSION", Build.VERSION.RELEASE);
		meta.put("ARCHITECTURE", "");
		meta.put("MODEL", Build.MODEL);
		meta.put("MOBILE", true);
		meta.put("BITNESS", 0);
		meta.put("WOW64", false);
		meta.put("FORM_FACTORS", new String[]{"Mobile"});
		return meta;
	}
}

package unnamed;

import java.util.concurrent.Executor;

/** Sets the WebView-wide proxy override through the glue's proxy controller. */
public final class ProxyOverrider {
	public static final ProxyOverrider INSTANCE = new ProxyOverrider();

	private ProxyOverrider() {
	}

	/** applied runs on executor once the WebView uses the override. */
	public void setProxyOverride(ProxySetup setup, Executor executor, Runnable applied) {
		String[][] rules = new String[setup.rules.size()][];
		for (int i = 0; i < rules.length; i++) {
			ProxyRule rule = setup.rules.get(i);
			rules[i] = new String[]{(String) rule.first, (String) rule.second};
		}
		String[] bypass = setup.bypass.toArray(new String[0]);
		WebViewGlue.factory.getProxyController().setProxyOverride(rules, bypass, applied, executor);
	}
}

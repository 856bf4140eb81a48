package unnamed;

import java.util.List;

/** A proxy override: its ProxyRules in order and the bypass rules (such as "<-loopback>"). */
public final class ProxySetup {
	public final List<ProxyRule> rules;
	public final List<String> bypass;

	public ProxySetup(List<ProxyRule> rules, List<String> bypass) {
		this.rules = rules;
		this.bypass = bypass;
	}
}

package unnamed;

/** One proxy of an override: the URL schemes it serves ("*" for all) and the proxy URL. */
public final class ProxyRule extends Pair {
	public ProxyRule(String url) {
		super("*", url);
	}
}

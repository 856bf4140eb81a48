package unnamed;

/**
 * Holds one boundary object of the glue in target. converter holds the provider's converter from
 * android.webkit objects to their boundary handlers, made on first use.
 */
public class WebkitConverterHolder {
	public static final WebkitConverterHolder converter = new WebkitConverterHolder(WebViewGlue.factory.getWebkitToCompatConverter());

	public final Object target;

	public WebkitConverterHolder(Object target) {
		this.target = target;
	}
}

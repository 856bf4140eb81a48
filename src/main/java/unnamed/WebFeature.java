package unnamed;

/** A Feature of the glue used on WebSettings. */
public class WebFeature extends Feature {
	public WebFeature(String glueName) {
		super(glueName);
	}
}

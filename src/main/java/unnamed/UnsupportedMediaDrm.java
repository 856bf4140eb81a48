package unnamed;

/** This player has no DRM scheme for the content. */
public final class UnsupportedMediaDrm extends Exception {
	public UnsupportedMediaDrm() {
		super("DRM is not supported");
	}
}

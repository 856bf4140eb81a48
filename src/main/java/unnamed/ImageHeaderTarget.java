package unnamed;

/** The engine's native image tile that waits for a decoded header. */
public final class ImageHeaderTarget {
	public final long handle;

	public ImageHeaderTarget(long handle) {
		this.handle = handle;
	}
}

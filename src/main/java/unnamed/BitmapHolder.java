package unnamed;

/** Holds one value: a DRM session, or the engine tile a decoded image header goes to. */
public final class BitmapHolder {
	public final Object value;

	public BitmapHolder(Object value) {
		this.value = value;
	}
}

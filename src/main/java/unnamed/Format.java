package unnamed;

/** A media format; drmInitData is null for clear content. */
public class Format {
	public final Object drmInitData;

	public Format(Object drmInitData) {
		this.drmInitData = drmInitData;
	}
}

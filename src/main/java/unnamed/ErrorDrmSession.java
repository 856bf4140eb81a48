package unnamed;

/** A DRM session that failed for good. */
public final class ErrorDrmSession {
	public final Exception error;
	public final int code;

	public ErrorDrmSession(Exception error, int code) {
		this.error = error;
		this.code = code;
	}
}

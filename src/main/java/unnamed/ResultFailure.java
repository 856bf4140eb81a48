package unnamed;

/** A failed result: holds what was thrown in place of the value. */
public final class ResultFailure {
	public final Throwable exception;

	public ResultFailure(Throwable exception) {
		this.exception = exception;
	}
}

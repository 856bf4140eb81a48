package unnamed;

/** Marks a failed result in place of the value; what was thrown is not kept. */
public final class ResultFailure {
	public ResultFailure(Throwable exception) {
	}
}

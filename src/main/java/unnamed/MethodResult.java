package unnamed;

/** The reply to one method-channel call, with error replies. */
public interface MethodResult extends ResultCallback {
	void error(String code, String message, Object details);
}

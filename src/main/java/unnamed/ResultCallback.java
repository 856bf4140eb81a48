package unnamed;

/** The reply to one method-channel call. MethodResult adds error replies. */
public interface ResultCallback {
	void success(Object result);

	void notImplemented();
}

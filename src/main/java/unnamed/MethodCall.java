package unnamed;

/** One call from the UI: the method name and its arguments as the channel's codec decoded them. */
public class MethodCall {
	public final String method;
	public final Object arguments;

	public MethodCall(String method, Object arguments) {
		this.method = method;
		this.arguments = arguments;
	}
}

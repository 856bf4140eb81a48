package unnamed;

/** A handler that can tell whether it serves. */
public interface ChannelHandler {
	boolean isAvailable();
}

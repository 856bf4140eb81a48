package unnamed;

/** The message bus under the name the video event channel uses; the same as BinaryMessenger. */
public interface MessageBus extends BinaryMessenger {
}

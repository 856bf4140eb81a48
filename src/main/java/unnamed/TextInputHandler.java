package unnamed;

/** Holds the text-input channel that a text-input MultiTypeHandler answers for. */
public class TextInputHandler {
	public Object delegate;

	public TextInputHandler(TextInputChannel channel) {
		this.delegate = channel;
	}
}

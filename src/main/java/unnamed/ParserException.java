/*
 * Extends IOException, so parse failures pass through throws IOException signatures; wrap only
 * builds the exception, and the caller throws it.
 */
package unnamed;

import java.io.IOException;

/** Content that could not be parsed. */
public class ParserException extends IOException {
	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}

	public static ParserException wrap(String message, Throwable cause) {
		return new ParserException(message, cause);
	}
}

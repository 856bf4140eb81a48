package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charsets of the browser's byte/text turns. WIRE carries the relay's request heads: heads are
 * read as ISO-8859-1, so writing them back the same way passes every byte on unchanged. The others
 * are all UTF-8: fixed HTTP answers, Basic login, data: payloads, answer bodies and the permit
 * request.
 */
public final class CharsetsHolder {
	private CharsetsHolder() {
	}

	public static final Charset WIRE = StandardCharsets.ISO_8859_1;
	public static final Charset TEXT = StandardCharsets.UTF_8;
	public static final Charset DECODE = StandardCharsets.UTF_8;
	public static final Charset ENCODE = StandardCharsets.UTF_8;
	public static final Charset textCharset = StandardCharsets.UTF_8;
}

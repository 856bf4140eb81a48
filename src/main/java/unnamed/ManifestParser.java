/*
 * Reads XML events to the document's end and builds a Manifest from the source uri and the first
 * start tag's name.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Reads a manifest document: the root element; the rest must be well formed. */
public class ManifestParser {
	private final String uri;

	public ManifestParser(String uri) {
		this.uri = uri;
	}

	public Manifest parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		String root = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// The null check keeps the outermost element, so nested tags later in the stream never
			// replace it.
			if (event == XmlPullParser.START_TAG && root == null) {
				root = parser.getName();
			}
		}
		if (root == null) {
			throw new XmlPullParserException("No root element in " + uri);
		}
		return new Manifest(uri, root);
	}
}

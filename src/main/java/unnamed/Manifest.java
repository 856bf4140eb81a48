package unnamed;

import java.util.Map;

/** A media manifest read from XML: where it came from, its root element and that element's attributes. */
public class Manifest {
	public final String uri;
	public final String root;
	public final Map<String, String> attributes;

	public Manifest(String uri, String root, Map<String, String> attributes) {
		this.uri = uri;
		this.root = root;
		this.attributes = attributes;
	}
}

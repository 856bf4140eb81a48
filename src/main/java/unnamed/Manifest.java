package unnamed;

/** A media manifest read from XML: where it came from and its root element. */
public class Manifest {
	public final String uri;
	public final String root;

	public Manifest(String uri, String root) {
		this.uri = uri;
		this.root = root;
	}
}

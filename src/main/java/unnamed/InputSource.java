package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;

/** The stream a manifest is read from. */
public class InputSource extends FilterInputStream {
	public InputSource(InputStream in) {
		super(in);
	}
}

package unnamed;

import java.util.logging.Logger;

/** The logger of the prefixed AEAD. */
public final class AeadLogger {
	public static final Logger LOGGER = Logger.getLogger(PrefixedAead.class.getName());

	private AeadLogger() {
	}
}

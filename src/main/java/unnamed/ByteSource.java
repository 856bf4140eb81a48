package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** A source of bytes opened at a spec's position. */
public interface ByteSource extends Closeable {
	/** Opens the source and returns how many bytes it will give, or -1 if unknown. */
	long open(LoadSpec spec) throws IOException;

	/** Reads up to length bytes; -1 at the end. */
	int read(byte[] buffer, int offset, int length) throws IOException;
}

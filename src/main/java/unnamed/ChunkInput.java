package unnamed;

import java.io.IOException;

/** Reads a chunk from a source, keeping the absolute position reached; the length is not kept. */
public final class ChunkInput {
	public final ByteSource source;
	public long position;

	public ChunkInput(ByteSource source, long position, long length) {
		this.source = source;
		this.position = position;
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		int read = source.read(buffer, offset, count);
		if (read > 0) {
			position += read;
		}
		return read;
	}
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public final class Streams {
	private Streams() {
	}

	/** Copies until the end of the input, closing neither stream; returns the bytes copied. */
	public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		return ByteStreamsKt.copyTo(in, out, bufferSize);
	}
}

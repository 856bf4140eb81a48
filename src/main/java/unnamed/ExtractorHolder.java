package unnamed;

import java.io.IOException;

/** An extractor set up for a chunk's output and time bounds. */
public class ExtractorHolder {
	/** Seek position an extractor could ask for; a chunk load never seeks. */
	public static final long[] POSITION = new long[1];

	public final Extractor extractor;

	public ExtractorHolder(Extractor extractor) {
		this.extractor = extractor;
	}

	public void init(OutputTarget output, long startTimeUs, long endTimeUs) {
		extractor.init(output, startTimeUs, endTimeUs);
	}

	/** Ends one pass of reading; a later load may resume it. */
	public void finish() {
		extractor.finish();
	}

	/** Reads media from chunk input: 0 to go on, -1 at the end, 1 to ask for a seek. */
	public interface Extractor {
		void init(OutputTarget output, long startTimeUs, long endTimeUs);

		int read(ChunkInput input, long[] seekPosition) throws IOException;

		void finish();
	}
}

package unnamed;

import java.io.IOException;

/** A piece of media loaded from a source; only the source and the spec are kept. */
public abstract class LoadableChunk {
	public final ByteSource source;
	public final LoadSpec spec;

	protected LoadableChunk(ByteSource source, LoadSpec spec, int type, TrackFormat trackFormat,
			int trackSelectionReason, Object trackSelectionData, long startTimeUs, long endTimeUs) {
		this.source = source;
		this.spec = spec;
	}

	public abstract void cancelLoad();

	public abstract void load() throws IOException;
}

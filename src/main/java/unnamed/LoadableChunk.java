package unnamed;

import java.io.IOException;

/** A piece of media loaded from a source. */
public abstract class LoadableChunk {
	public final ByteSource source;
	public final LoadSpec spec;
	public final int type;
	public final TrackFormat trackFormat;
	public final int trackSelectionReason;
	public final Object trackSelectionData;
	public final long startTimeUs;
	public final long endTimeUs;

	protected LoadableChunk(ByteSource source, LoadSpec spec, int type, TrackFormat trackFormat,
			int trackSelectionReason, Object trackSelectionData, long startTimeUs, long endTimeUs) {
		this.source = source;
		this.spec = spec;
		this.type = type;
		this.trackFormat = trackFormat;
		this.trackSelectionReason = trackSelectionReason;
		this.trackSelectionData = trackSelectionData;
		this.startTimeUs = startTimeUs;
		this.endTimeUs = endTimeUs;
	}

	public abstract void cancelLoad();

	public abstract void load() throws IOException;
}

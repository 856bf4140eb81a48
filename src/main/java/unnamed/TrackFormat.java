package unnamed;

/** The format of a chunk's track: a Format under the chunk's name. */
public class TrackFormat extends Format {
	public TrackFormat(Object drmInitData) {
		super(drmInitData);
	}
}

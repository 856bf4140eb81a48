package unnamed;

/** The codec of the video player's event channel: standard values. */
public final class VideoCodecs {
	public static final Codecs EVENT = Codecs.STANDARD;
}

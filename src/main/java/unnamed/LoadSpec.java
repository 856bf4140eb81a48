package unnamed;

/** Where a load starts in a source, and how many bytes it covers (-1: to the end). */
public final class LoadSpec {
	public final long position;
	public final long length;

	public LoadSpec(long position, long length) {
		this.position = position;
		this.length = length;
	}

	/** The part of this spec that starts offset bytes later. */
	public LoadSpec subrange(long offset) {
		return new LoadSpec(position + offset, length == -1 ? -1 : length - offset);
	}
}

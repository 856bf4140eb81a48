package unnamed;

/** Byte array helpers. */
public final class Bytes {
	private Bytes() {
	}

	/** Joins the parts in order; a null part counts as empty. */
	public static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part == null ? 0 : part.length;
		}
		byte[] out = new byte[length];
		int at = 0;
		for (byte[] part : parts) {
			if (part != null) {
				System.arraycopy(part, 0, out, at, part.length);
				at += part.length;
			}
		}
		return out;
	}
}

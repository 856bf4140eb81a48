package unnamed;

/** Shared key registry: the raw prefix and the no-op monitor. */
public final class Registry {
	public static final byte[] RAW_PREFIX = new byte[0];
	public static final Monitor NO_OP_MONITOR = new Monitor();

	private Registry() {
	}

	public static void registerKeyset(PrimitiveSet keyset) {
		// Nothing reads registered keysets, so none are kept.
	}
}

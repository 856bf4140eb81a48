package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Shared key registry: the raw prefix, the no-op monitor and the keysets registered for monitoring. */
public final class Registry {
	public static final byte[] RAW_PREFIX = new byte[0];
	public static final Monitor NO_OP_MONITOR = new Monitor();
	private static final Set<PrimitiveSet> MONITORED = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<PrimitiveSet, Boolean>()));

	private Registry() {
	}

	public static void registerKeyset(PrimitiveSet keyset) {
		MONITORED.add(keyset);
	}
}

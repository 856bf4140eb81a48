package unnamed;

/** One primitive standing for a whole keyset. */
public final class WrappedPrimitive implements Primitive {
	public final KeyEntrySet keyset;

	public WrappedPrimitive(KeyEntrySet keyset) {
		this.keyset = keyset;
	}
}

package unnamed;

/** One key of a keyset: its primitive, its output prefix (empty for raw keys) and prefix type. */
public final class PrimitiveSetEntry {
	public final Object primitive;
	public final byte[] prefix;
	public final int outputPrefixType;

	public PrimitiveSetEntry(Object primitive, byte[] prefix, int outputPrefixType) {
		this.primitive = primitive;
		this.prefix = prefix;
		this.outputPrefixType = outputPrefixType;
	}
}

package unnamed;

import java.util.List;

/** The keyset a wrapper turns into one primitive: a PrimitiveSet under the wrapper's name. */
public class KeyEntrySet extends PrimitiveSet {
	public KeyEntrySet(Annotations annotations, PrimitiveSetEntry primary, List<PrimitiveSetEntry> entries) {
		super(annotations, primary, entries);
	}
}

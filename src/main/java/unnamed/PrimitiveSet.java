package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The keys of a keyset, looked up by output prefix, with the primary key used to encrypt. */
public class PrimitiveSet {
	public final Object annotations;
	public final Object primary;
	public final List<PrimitiveSetEntry> entries;

	public PrimitiveSet(Annotations annotations, PrimitiveSetEntry primary, List<PrimitiveSetEntry> entries) {
		this.annotations = annotations;
		this.primary = primary;
		this.entries = entries;
	}

	/** The entries whose prefix equals the given one, in keyset order. */
	public List getPrimitives(byte[] prefix) {
		List<PrimitiveSetEntry> found = new ArrayList<>();
		for (PrimitiveSetEntry entry : entries) {
			if (Arrays.equals(entry.prefix, prefix)) {
				found.add(entry);
			}
		}
		return found;
	}
}

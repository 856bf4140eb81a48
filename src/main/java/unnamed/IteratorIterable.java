/*
 * Wraps one Iterator as a SourceIterable; iterator() returns that same instance on every call.
 */
package unnamed;

import java.util.Iterator;

public final class IteratorIterable implements SourceIterable {
	public final Iterator source;

	public IteratorIterable(Iterator source) {
		this.source = source;
	}

	@Override
	public final Iterator iterator() {
		return this.source;
	}
}

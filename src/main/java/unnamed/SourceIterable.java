package unnamed;

import java.util.Iterator;

/** An iterable over a source. */
public interface SourceIterable extends Iterable {
	@Override
	Iterator iterator();
}

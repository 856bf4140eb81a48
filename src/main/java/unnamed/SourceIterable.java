package unnamed;

/** An iterable over a source. */
public interface SourceIterable extends Iterable {
}

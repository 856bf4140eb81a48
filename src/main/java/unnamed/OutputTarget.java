package unnamed;

/** Where an extractor puts what it reads from a chunk. */
public interface OutputTarget {
}

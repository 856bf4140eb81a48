package unnamed;

/** Marks the constructors that stand for default arguments; never instantiated. */
public final class DefaultMarker {
	private DefaultMarker() {
	}
}

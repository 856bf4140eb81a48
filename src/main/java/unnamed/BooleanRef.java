package unnamed;

/** A boolean a lambda can write to. */
public final class BooleanRef {
	public boolean element;
}

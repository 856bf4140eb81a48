package unnamed;

/** A shared once-only switch. */
public final class Flag {
	public boolean done;
}

package unnamed;

/** A monitor of primitive use; the registry's default one records nothing. */
public class Monitor {
	public final int level;
	public final boolean enabled;

	public Monitor() {
		this(0, false);
	}

	public Monitor(int level, boolean enabled) {
		this.level = level;
		this.enabled = enabled;
	}
}

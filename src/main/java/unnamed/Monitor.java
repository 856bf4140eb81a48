package unnamed;

/** A monitor of primitive use; it records nothing, so the level and flag are not kept. */
public class Monitor {
	public Monitor() {
	}

	public Monitor(int level, boolean enabled) {
	}
}

package unnamed;

/** A callback run once something has finished. */
public interface Done {
	void run();
}

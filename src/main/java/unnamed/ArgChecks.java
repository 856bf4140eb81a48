package unnamed;

/** The failed argument checks of BlankChecks under the name its callers use. */
public final class ArgChecks extends BlankChecks {
	private ArgChecks() {
	}
}

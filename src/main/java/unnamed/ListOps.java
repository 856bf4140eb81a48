package unnamed;

/** The list helpers of CollectionUtil under the name its callers use. */
public final class ListOps extends CollectionUtil {
	private ListOps() {
	}
}

package unnamed;

/** The list helpers of CollectionUtil under the name its callers use. */
public final class ListUtil extends CollectionUtil {
	private ListUtil() {
	}
}

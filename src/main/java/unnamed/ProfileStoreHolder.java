package unnamed;

/**
 * A glue boundary object of the profile kind (20: the profile store, 18: a profile) in target.
 * instance keeps the store for the process.
 */
public final class ProfileStoreHolder {
	public static ProfileStoreHolder instance;

	public final Object target;

	public ProfileStoreHolder(int kind, Object target) {
		this.target = target;
	}
}

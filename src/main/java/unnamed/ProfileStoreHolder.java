package unnamed;

/**
 * A glue boundary object of the profile kind: kind 20 holds the profile store, kind 18 a profile.
 * instance keeps the store for the process.
 */
public final class ProfileStoreHolder extends WebkitConverterHolder {
	public static ProfileStoreHolder instance;

	public final int kind;

	public ProfileStoreHolder(int kind, Object target) {
		super(target);
		this.kind = kind;
	}
}

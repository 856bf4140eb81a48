/*
 * Holder that exposes the delegate kept by BaseHolder and answers clone() with a copy from
 * copyInternal.
 */
package unnamed;

public final class CloneableHolder extends BaseHolder implements Copyable {
	@Override
	public final Delegate getDelegate() {
		return this.delegate;
	}

	@Override
	public final Object clone() {
		return copyInternal();
	}

	public CloneableHolder(Delegate delegate) {
		super(delegate);
	}
}

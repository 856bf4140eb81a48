package unnamed;

/** Holds a delegate; a copy is a new holder around a copy of the delegate. */
public abstract class BaseHolder {
	public final Delegate delegate;

	protected BaseHolder(Delegate delegate) {
		this.delegate = delegate;
	}

	/** CloneableHolder is the only holder. */
	protected Object copyInternal() {
		return new CloneableHolder(delegate.copy());
	}
}

package unnamed;

/** Holds a delegate; a copy is a new holder of the same class around a copy of the delegate. */
public abstract class BaseHolder {
	public final Delegate delegate;

	protected BaseHolder(Delegate delegate) {
		this.delegate = delegate;
	}

	protected Object copyInternal() {
		try {
			return getClass().getConstructor(Delegate.class).newInstance(delegate.copy());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}

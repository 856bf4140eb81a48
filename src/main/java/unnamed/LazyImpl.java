package unnamed;

/** Runs the initializer once, on the first getValue, and keeps its result. */
public final class LazyImpl implements LazyValue {
	private NoArgFunction initializer;
	private volatile Object value;
	private volatile boolean made;

	public LazyImpl(NoArgFunction initializer) {
		this.initializer = initializer;
	}

	@Override
	public Object getValue() {
		if (!made) {
			synchronized (this) {
				if (!made) {
					value = initializer.invoke();
					made = true;
					initializer = null;
				}
			}
		}
		return value;
	}
}

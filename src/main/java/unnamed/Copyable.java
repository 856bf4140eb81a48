package unnamed;

/** A holder that can be cloned. */
public interface Copyable extends Cloneable {
	Delegate getDelegate();

	Object clone();
}

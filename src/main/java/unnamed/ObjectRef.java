package unnamed;

/** An object slot a lambda can write to. */
public final class ObjectRef {
	public Object element;
}

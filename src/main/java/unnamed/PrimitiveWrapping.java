package unnamed;

/** Turns a keyset of primitives into one primitive. */
public interface PrimitiveWrapping {
	Class inputClass();

	Object wrap(KeyEntrySet keyset);

	Class wrappedClass();
}

package unnamed;

/** Told when the relay could not reach the upstream proxy. */
public interface RefusalListener {
	Object invoke();
}

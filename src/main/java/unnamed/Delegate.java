package unnamed;

/** What a holder wraps; copying a holder copies it. */
public interface Delegate {
	Delegate copy();
}

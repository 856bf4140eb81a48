package unnamed;

/** Base of the cue components. */
public abstract class BaseComponent {
	protected BaseComponent() {
	}
}

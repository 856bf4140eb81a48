package unnamed;

/** The one value of a call that has no result. */
public final class UnitValue {
	public static final UnitValue INSTANCE = new UnitValue();

	private UnitValue() {
	}
}

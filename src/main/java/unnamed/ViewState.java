package unnamed;

/** Who gets the text input: type 1 nobody, 2 a text client, 3 a platform view on a virtual display, 4 another platform view; id names it. */
public class ViewState {
	public final int type;
	public final int id;

	public ViewState(int type, int id) {
		this.type = type;
		this.id = id;
	}
}

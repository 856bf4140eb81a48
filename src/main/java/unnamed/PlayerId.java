package unnamed;

/** Names the player a DRM provider serves. */
public final class PlayerId {
	public final String name;

	public PlayerId(String name) {
		this.name = name;
	}
}

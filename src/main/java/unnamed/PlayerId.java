package unnamed;

/** Names the player a DRM provider serves; nothing makes one, so it holds nothing. */
public final class PlayerId {
}

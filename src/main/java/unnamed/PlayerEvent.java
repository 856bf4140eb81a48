package unnamed;

/** An event of the player. */
public abstract class PlayerEvent {
}

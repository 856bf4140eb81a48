/*
 * Event carrying a playing flag, equal to another event only when both are this exact class and
 * hold the same flag.
 */
package unnamed;

/**
 * Event carrying a new playing state.
 */
public final class PlayingStateEvent extends PlayerEvent {

    public final boolean isPlaying;

    /**
     * Constructor
     *
     * @param isPlaying {@code true} newly playing state, {@code false} otherwise
     */
    public PlayingStateEvent(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // Compares exact classes rather than using instanceof, so only PlayingStateEvent objects
        // can compare equal.
        if (!o.getClass().equals(PlayingStateEvent.class)) {
            return false;
        }

        if (this == o) {
            return true;
        }

        PlayingStateEvent event = (PlayingStateEvent) o;
        return IntrinsicsUtil.areEqual(this.isPlaying, event.isPlaying);
    }

    @Override
    public int hashCode() {
        // Combines the class hash with the flag's hash, so equal events always hash alike.
        return PlayingStateEvent.class.hashCode() * 31 + IntrinsicsUtil.hash(isPlaying);
    }

    @Override
    public String toString() {
        return "IsPlayingStateEvent(isPlaying=" + isPlaying + ")";
    }
}

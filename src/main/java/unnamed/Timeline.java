package unnamed;

/** A media timeline, as a timeline provider hands it out. */
public interface Timeline {
}

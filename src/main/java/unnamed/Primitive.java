package unnamed;

/** A primitive a wrapper takes in and hands out. */
public interface Primitive {
}

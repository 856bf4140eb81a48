package unnamed;

/** What a form-submitting MultiTypeHandler (type 21) holds. */
public interface ResourceHolder {
}

package unnamed;

/** Receives the address found, or "" with the error text. */
public interface IpCallback<T> {
	void onResult(T ip, String error);
}

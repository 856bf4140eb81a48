package unnamed;

import java.util.AbstractList;
import java.util.RandomAccess;

/** A read-only list over an array. The array is not copied, so it must not change afterwards. */
public final class UnsafeArray<E> extends AbstractList<E> implements RandomAccess {
	private final E[] items;

	public UnsafeArray(E[] items) {
		this.items = items;
	}

	@Override
	public E get(int index) {
		return items[index];
	}

	@Override
	public int size() {
		return items.length;
	}
}

package app.disposable;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;

/**
 * A Disposable container that can hold onto a single reference and provide
 * operations for dealing with disposition of it.
 *
 * @param <T> the value type
 */
abstract class ReferenceDisposable<T> extends AtomicReference<T> implements Disposable {

	private static final long serialVersionUID = 6537757548749041217L;

	/**
	 * Constructor that takes an initial non-null reference to hold.
	 * @param value the non-null reference
	 */
	ReferenceDisposable(T value) {
		super(ObjectHelper.requireNonNull(value, "value is null"));
	}

	/**
	 * Called with the wrapped reference on dispose.
	 * @param value the non-null reference to dispose
	 */
	protected abstract void release(T value);

	@Override
	public final void dispose() {
		if (get() != null) {
			T val = getAndSet(null);
			if (val != null) {
				release(val);
			}
		}
	}

	@Override
	public final boolean isDisposed() {
		return get() == null;
	}
}

/*
 * Emits a fixed value: each subscriber gets onSubscribe and then onSuccess with the stored value,
 * synchronously inside subscribe.
 */
package reactive.single;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import app.disposable.Disposables;

public final class SingleJust<T> extends Single<T> {

    final T value;

    public SingleJust(T value) {
        this.value = value;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        observer.onSubscribe(Disposables.disposed());
        observer.onSuccess(value);
    }

}

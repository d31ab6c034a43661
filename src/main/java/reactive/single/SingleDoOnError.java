/*
 * Wraps a Single so that a consumer sees each error before it reaches the downstream; subscribe
 * and success signals pass through unchanged.
 */
package reactive.single;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;

public final class SingleDoOnError<T> extends Single<T> {

    final SingleSource<T> source;

    final Consumer<? super Throwable> onErrorConsumer;

    public SingleDoOnError(SingleSource<T> source, Consumer<? super Throwable> onErrorConsumer) {
        this.source = source;
        this.onErrorConsumer = onErrorConsumer;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new ErrorObserver(observer));
    }

    final class ErrorObserver implements SingleObserver<T> {

        private final SingleObserver<? super T> downstream;

        ErrorObserver(SingleObserver<? super T> observer) {
            this.downstream = observer;
        }

        @Override
        public void onSubscribe(Disposable d) {
            downstream.onSubscribe(d);
        }

        @Override
        public void onError(Throwable e) {
            Throwable ex = e;
            // If the consumer itself throws a non-fatal exception, it is paired with the original
            // error in a CompositeException so neither is lost; fatal ones are rethrown.
            try {
                onErrorConsumer.accept(e);
            } catch (Throwable ex2) {
                Exceptions.throwIfFatal(ex2);
                ex = new CompositeException(e, ex2);
            }
            // The downstream still gets the error when the consumer failed non-fatally.
            downstream.onError(ex);
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }

    }

}

/*
 * On error, switches a Single to a fallback source chosen by a function of the error; a success
 * passes straight through. ResumeNextObserver is itself the Disposable handed downstream and holds
 * the current upstream. Disposing it therefore cancels the original source or, after a switch, the
 * fallback.
 */
package reactive.single;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.observers.ResumeSingleObserver;

public final class SingleResumeNext<T> extends Single<T> {

    final SingleSource<? extends T> source;

    final Function<? super Throwable, ? extends SingleSource<? extends T>> nextFunction;

    public SingleResumeNext(SingleSource<? extends T> source,
            Function<? super Throwable, ? extends SingleSource<? extends T>> nextFunction) {
        this.source = source;
        this.nextFunction = nextFunction;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(new ResumeNextObserver<>(observer, nextFunction));
    }

    static final class ResumeNextObserver<T>
            extends AtomicReference<Disposable>
            implements SingleObserver<T>, Disposable {

        private static final long serialVersionUID = -5314538511045349925L;

        final SingleObserver<? super T> downstream;

        final Function<? super Throwable, ? extends SingleSource<? extends T>> nextFunction;

        ResumeNextObserver(SingleObserver<? super T> actual, Function<? super Throwable, ? extends SingleSource<? extends T>> nextFunction) {
            this.downstream = actual;
            this.nextFunction = nextFunction;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce accepts only the first upstream. The downstream receives this observer
            // rather than d, so a later fallback subscription stays under the same dispose call.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onError(Throwable e) {
            SingleSource<? extends T> ss;

            try {
                // A null fallback counts as a failure of the function.
                ss = ObjectHelper.requireNonNull(nextFunction.apply(e),
                        "The nextFunction returned a null SingleSource.");
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                // If choosing a fallback fails, the downstream sees the original error and the new
                // one together in a CompositeException; fatal ones are rethrown first.
                downstream.onError(new CompositeException(e, ex));
                return;
            }

            // ResumeSingleObserver puts the fallback's Disposable into this reference in place of
            // the old upstream. It sends the fallback's signals to the same downstream.
            ss.subscribe(new ResumeSingleObserver<T>(this, downstream));
        }

        @Override
        public void onSuccess(T value) {
            downstream.onSuccess(value);
        }

    }

}

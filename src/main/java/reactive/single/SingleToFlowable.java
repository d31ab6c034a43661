/*
 * Presents a Single as a Flowable of at most one item. DeferredScalarSubscription holds the
 * success value until the subscriber requests it, then sends completion; errors pass straight
 * through.
 */
package reactive.single;

import org.reactivestreams.Subscriber;

import io.reactivex.Flowable;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.subscriptions.DeferredScalarSubscription;

public final class SingleToFlowable<T> extends Flowable<T> {

    final SingleSource<? extends T> source;

    public SingleToFlowable(SingleSource<? extends T> source) {
        this.source = source;
    }

    @Override
    public void subscribeActual(Subscriber<? super T> s) {
        source.subscribe(new SingleToFlowableSubscriber<>(s));
    }

    static final class SingleToFlowableSubscriber<T> extends DeferredScalarSubscription<T>
            implements SingleObserver<T> {

        private static final long serialVersionUID = 187782011903685568L;

        Disposable upstream;

        SingleToFlowableSubscriber(Subscriber<? super T> downstream) {
            super(downstream);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // validate rejects a second upstream, so the downstream gets onSubscribe only once.
            if (DisposableHelper.validate(upstream, d)) {
                this.upstream = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void cancel() {
            // Cancelling also disposes the Single. upstream is set before downstream.onSubscribe,
            // so it exists by the time cancel can be called.
            super.cancel();
            upstream.dispose();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onSuccess(T value) {
            // complete emits the value at once if demand exists, or keeps it until request is
            // called, and then completes.
            complete(value);
        }

    }

}

package rx.core;

import io.reactivex.Flowable;

/**
 * Exposes a Flowable of the same element type through flowable().
 */
public interface FlowableProvider<T> {

    Flowable<T> flowable();
}

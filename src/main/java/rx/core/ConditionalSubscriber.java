package rx.core;

import io.reactivex.FlowableSubscriber;

/**
 * Extends FlowableSubscriber with tryOnNext, which returns a boolean per value.
 */
public interface ConditionalSubscriber<T> extends FlowableSubscriber<T> {

    boolean tryOnNext(T value);
}

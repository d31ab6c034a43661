package rx.core;

import q9.i_2;

/**
 * Extends i_2 with tryOnNext, which returns a boolean per value.
 */
public interface ConditionalSubscriber<T> extends i_2<T> {

    boolean tryOnNext(T value);
}

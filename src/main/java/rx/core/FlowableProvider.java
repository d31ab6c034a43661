package rx.core;

import q9.f_2;

/**
 * Exposes an f_2 of the same element type through flowable().
 */
public interface FlowableProvider<T> {

    f_2<T> flowable();
}

/*
 * Base for Flowable operators that wrap an upstream Flowable, rejecting a null source at
 * construction.
 */
package rx.operators;

import io.reactivex.Flowable;
import io.reactivex.internal.functions.ObjectHelper;

abstract class SourceOperator<T, R> extends Flowable<R> {

    protected final Flowable<T> source;

    SourceOperator(Flowable<T> source) {
        this.source = ObjectHelper.requireNonNull(source, "source is null");
    }
}

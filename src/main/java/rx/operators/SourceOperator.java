package rx.operators;

import q9.f_2;
import y9.b;

abstract class SourceOperator<T, R> extends f_2<R> {

    /**
     * The upstream this operator reads from, fixed at construction.
     */
    protected final f_2<T> source;

    SourceOperator(f_2<T> source) {
        this.source = b.d(source, "source is null");
    }
}

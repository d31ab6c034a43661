package rx.core;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.fuseable.QueueFuseable;

/**
 * Combines QueueFuseable with Disposable and declares no members of its own.
 */
public interface FlowProcessor<T> extends QueueFuseable<T>, Disposable {

}

package rx.core;

import org.reactivestreams.Subscription;

import io.reactivex.internal.fuseable.QueueFuseable;

/**
 * A QueueFuseable that is also a Reactive Streams Subscription, with request and cancel.
 */
public interface FlowSubscription<T> extends QueueFuseable<T>, Subscription {

}

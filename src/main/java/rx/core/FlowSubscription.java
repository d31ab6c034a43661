package rx.core;

import org.reactivestreams.Subscription;

/**
 * A Flow that is also a Reactive Streams Subscription, with request and cancel.
 */
public interface FlowSubscription<T> extends Flow<T>, Subscription {

}

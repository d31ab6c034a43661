package rx.core;

import app.disposable.b;

/**
 * Combines Flow with b and declares no members of its own.
 */
public interface FlowProcessor<T> extends Flow<T>, b {

}

package app.callback;

import app.meet.ResultCallback;

/**
 * Told when a piece of work completes with its result, or fails with a code and message. Any of
 * the completion forms may be implemented (onCompleted, onComplete, onSuccess).
 */
public interface CompletionListener<T> extends ResultCallback<T> {
    default void onComplete(T result) {
        ResultCallback.Dispatch.success(this, result);
    }
}

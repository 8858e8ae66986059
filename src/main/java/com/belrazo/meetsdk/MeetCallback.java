package com.belrazo.meetsdk;

/**
 * Result of an asynchronous meet operation: onSuccess with its result, or onError with the
 * MeetError that stopped it. (Not calendar.MeetCallback, which is the calendar's own ApiCallback.)
 */
public interface MeetCallback<T> {
    default void onSuccess(T result) {
        onCompleted(result);
    }

    default void onError(MeetError error) {
        onFailed(error);
    }

    /** The same outcomes under the names some callers implement instead. */
    default void onCompleted(T result) {
    }

    default void onFailed(MeetError error) {
        if (error != null) onFailed(error.getErrorCode(), error.getMessage());
    }

    default void onFailed(int errorCode, String message) {
    }
}

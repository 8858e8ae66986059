package com.belrazo.meetsdk;

/**
 * Answer of one request to the service: onCompleted with its result, or onError with the
 * service's error code and message.
 */
public interface ApiCallback<T> {
    /** Implement either this form or onSuccess. */
    default void onCompleted(T result) {
        onSuccess(result);
    }

    /** Implement either this form or onError(MeetSdkError). */
    default void onError(int errorCode, String message) {
        onError(new MeetSdkError(errorCode, message));
    }

    default void onSuccess(T result) {
        onCompleted(result);
    }

    default void onError(MeetSdkError error) {
        onError((MeetError) error);
    }

    default void onFailed(ActionError error) {
        onError(error);
    }

    /** An error in the SDK's action form. */
    default void onError(ActionError error) {
        onError(error.getErrorCode(), error.getErrorMessage());
    }

    /** Implement this form, onError(MeetSdkError) or onError(int, String). */
    default void onError(MeetError error) {
        onError(error.getErrorCode(), error.getMessage());
    }
}

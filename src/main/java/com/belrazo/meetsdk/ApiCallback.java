package com.belrazo.meetsdk;

/**
 * Answer of one request to the service: onCompleted with its result, or onError with the
 * service's error code and message.
 */
public interface ApiCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String message);
}

package com.belrazo.meetsdk;

/**
 * Result of an asynchronous meet operation: onSuccess with its result, or onError with the
 * MeetError that stopped it. (Not calendar.MeetCallback, which is the calendar's own ApiCallback.)
 */
public interface MeetCallback<T> {
    void onSuccess(T result);

    void onError(MeetError error);
}

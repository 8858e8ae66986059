package com.belrazo.meetsdk;

/**
 * An error the meet SDK reports through an ApiCallback: the server or engine error code (a
 * session user limit, for one) and its message. It is a MeetError under the SDK's name.
 */
public class MeetSdkError extends MeetError {
    public MeetSdkError(int errorCode, String message) {
        super(errorCode, message);
    }

    @Override
    public String toString() {
        return "MeetSdkError{" + getErrorCode() + ", '" + getMessage() + "'}";
    }
}

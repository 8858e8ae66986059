package com.belrazo.meetsdk;

/**
 * An error the meet SDK reports through an ApiCallback: the server or engine error code (a
 * session user limit, for one) and its message.
 */
public class MeetSdkError {
    private final int errorCode;
    private final String message;

    public MeetSdkError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MeetSdkError{" + errorCode + ", '" + message + "'}";
    }
}

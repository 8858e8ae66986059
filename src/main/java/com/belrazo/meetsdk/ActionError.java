package com.belrazo.meetsdk;

/** Why a meeting action (join, leave, end ...) failed: the service's error code and message. */
public class ActionError {
    private final int errorCode;
    private final String errorMessage;

    public ActionError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}

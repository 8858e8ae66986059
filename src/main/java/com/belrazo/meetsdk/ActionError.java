package com.belrazo.meetsdk;

/** Why an action of the meet client failed: the service's code and message. */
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
}

package com.belrazo.meetsdk;

/**
 * An error reported by a meet operation: the numeric code the server or the media engine gave
 * (1030 no call plan, 1031 host not available ...) and its message.
 */
public class MeetError {
    private final int code;
    private final String message;

    public MeetError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /** Same as {@link #getCode()}; the session callbacks read it under this name. */
    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MeetError{code=" + code + ", message='" + message + "'}";
    }
}

package config;

import app.config.ErrorCode;

/**
 * The service's error codes as the mentions screen names them; same numbers as ErrorCode.
 */
public enum MepErrorCode {
    MEPObjectNotFoundError(ErrorCode.MEPObjectNotFoundError.getCode()),
    MEPPermissionDeniedError(ErrorCode.MEPPermissionDeniedError.getCode());

    private final int code;

    MepErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package app.config;

import app.protocol.ApiResponse;

/**
 * Error codes the service answers with, under the names the screens compare against.
 */
public enum ErrorCode {
    MEPBadRequestError(ApiResponse.ERROR_BAD_REQUEST),
    MEPUnauthorizedError(ApiResponse.ERROR_UNAUTHORIZED),
    MEPPermissionDeniedError(ApiResponse.ERROR_FORBIDDEN),
    MEPObjectNotFoundError(ApiResponse.ERROR_NOT_FOUND),
    MEPConflictError(ApiResponse.ERROR_CONFLICT);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

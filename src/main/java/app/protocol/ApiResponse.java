package app.protocol;

import java.util.List;

/**
 * The answer to one ApiRequest (or one update pushed for a subscription): a status, an error code
 * and message when it failed, and the data.
 */
public class ApiResponse {

    public enum ResponseStatus {
        SUCCESS, ERROR, NETWORK_ERROR
    }

    /** The same statuses under the shorter name some callers use. */
    public interface Status {
        ResponseStatus SUCCESS = ResponseStatus.SUCCESS;
        ResponseStatus ERROR = ResponseStatus.ERROR;
    }

    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_UNAUTHORIZED = 401;
    public static final int ERROR_FORBIDDEN = 403;
    public static final int ERROR_CONFLICT = 409;

    private final ResponseStatus status;
    private final int errorCode;
    private final String errorMessage;
    private final ResponseData data;
    /** The data as text, for logs. */
    public final String body;
    private String requestId;

    public ApiResponse(ResponseStatus status, int errorCode, String errorMessage, ResponseData data) {
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data != null ? data : new ResponseData();
        this.body = String.valueOf(this.data);
    }

    public static ApiResponse success(ResponseData data) {
        return new ApiResponse(ResponseStatus.SUCCESS, 0, "", data);
    }

    public static ApiResponse error(int code, String message) {
        return new ApiResponse(ResponseStatus.ERROR, code, message, null);
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return errorMessage;
    }

    public ResponseData getData() {
        return data;
    }

    public ResponseData getContent() {
        return data;
    }

    public ResponseData getResult() {
        return data;
    }

    /** The ids (or plain values) listed under the key of the data. */
    public String[] getStringArray(String key) {
        List<String> list = data.getStringList(key);
        return list.toArray(new String[0]);
    }

    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }

    public boolean isOk() {
        return isSuccess();
    }

    public boolean isFailed() {
        return status != ResponseStatus.SUCCESS;
    }

    public boolean isNetworkError() {
        return status == ResponseStatus.NETWORK_ERROR;
    }

    /** Every answer this client hands out is final: requests are answered once. */
    public boolean isCompleted() {
        return status != null;
    }

    public boolean isFinished() {
        return isCompleted();
    }

    public String getRequestId() {
        return requestId;
    }

    public ApiResponse setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    @Override
    public String toString() {
        return "ApiResponse{status=" + status + ", errorCode=" + errorCode + ", errorMessage='"
                + errorMessage + "', data=" + data + '}';
    }
}

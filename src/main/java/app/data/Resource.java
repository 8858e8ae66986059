package app.data;

/**
 * The state of a piece of data being loaded or changed: requesting, completed with its data, or
 * failed with an error code and message.
 */
public class Resource<T> {

    public enum Status {
        IDLE, REQUESTING, COMPLETED, FAILED, LOAD_MORE_COMPLETED
    }

    private final Status status;
    private final T data;
    private final int code;
    private final String message;

    public Resource(Status status) {
        this(null, status, 0, null);
    }

    public Resource(T data, Status status) {
        this(data, status, 0, null);
    }

    public Resource(Status status, int code) {
        this(null, status, code, null);
    }

    public Resource(Status status, int code, String message) {
        this(null, status, code, message);
    }

    public Resource(T data, Status status, int code, String message) {
        this.data = data;
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Resource{status=" + status + ", code=" + code + ", message=" + message + ", data=" + data + '}';
    }

    public Status getState() {
        return status;
    }
}

package response;

import app.protocol.ResponseData;

/**
 * First answer to a file import request. An async one carries no result yet: the result comes
 * later under the same request id. PENDING means the server accepted the file and data holds its
 * new ids.
 */
public class ImportResponse {

    public enum Status { PENDING, SUCCESS, ERROR }

    private final String requestId;
    private final boolean async;
    private final Status status;
    private final ResponseData data;

    public ImportResponse(String requestId, boolean async, Status status, ResponseData data) {
        this.requestId = requestId;
        this.async = async;
        this.status = status;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isAsync() {
        return async;
    }

    public Status getStatus() {
        return status;
    }

    public ResponseData getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ImportResponse{requestId=" + requestId + ", async=" + async + ", status=" + status + "}";
    }
}

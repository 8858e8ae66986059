package resource;

import app.data.Resource;

/** The state of a sign-in or sign-up request whose answer carries no data of its own. */
public class DataResource<T> extends Resource<T> {
    public DataResource(Status status) {
        super(status);
    }

    public DataResource(T data, Status status) {
        super(data, status);
    }

    public DataResource(Status status, int code, String message) {
        super(status, code, message);
    }
}

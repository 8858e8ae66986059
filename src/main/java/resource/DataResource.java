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

    private String email;
    private String phone;
    private String token;

    /** The email, phone and token the sign-in goes on with. */
    public DataResource<T> withLogin(String email, String phone, String token) {
        this.email = email;
        this.phone = phone;
        this.token = token;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getToken() {
        return token;
    }
}

package model;

/** An account on this device by its service domain and user, as logout reports it. */
public class AccountInfo {
    private final String domain;
    private final String email;

    public AccountInfo(String domain, String email) {
        this.domain = domain;
        this.email = email;
    }

    public String getDomain() {
        return domain;
    }

    public String getEmail() {
        return email;
    }
}

package app.model;

/** The signed-in account whose out-of-office is edited. */
public class AccountModel {
    private final String userId;

    public AccountModel(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

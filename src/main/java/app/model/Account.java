package app.model;

import app.meet.AccountService;
import app.meet.ResultCallback;

public class Account extends BinderEntity {
    /** Whether an account kept on this device is signed in. */
    public enum State { LOGGED_IN, LOGGED_OUT }

    public enum Status { LOGGED_IN, LOGGED_OUT }

    public Account() {
    }

    public Account(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getAccessToken() {
        return getString("access_token");
    }

    public String getDarkLogoUrl() {
        return getString("dark_logo_url");
    }

    public String getDisplayName() {
        return getString("display_name");
    }

    public String getDomain() {
        return getString("domain");
    }

    public String getEmail() {
        return getString("email");
    }

    public String getLogoUrl() {
        return getString("logo_url");
    }

    public String getName() {
        return getString("name");
    }

    public String getSessionToken() {
        return getString("session_token");
    }

    /** Signed in while the account holds a session (a session or access token). */
    public Status getStatus() {
        return getSessionToken().isEmpty() && getAccessToken().isEmpty() ? Status.LOGGED_OUT : Status.LOGGED_IN;
    }

    public String getUserId() {
        return getString("user_id");
    }

    public boolean isCurrentUser() {
        return getBoolean("is_current_user");
    }

    public boolean isMyself() {
        return getBoolean("is_myself");
    }

    /** Which of the account's boards to fetch: those matching a keyword, a page at a time. */
    public static class BoardQuery {
        public final String keyword;
        public final int start;
        public final int limit;

        public BoardQuery(String keyword, int start, int limit) {
            this.keyword = keyword;
            this.start = start;
            this.limit = limit;
        }
    }

    /** What to do once this account is switched to (null: nothing). */
    public void setPendingAction(Object action) {
        put("pending_action", action);
    }

    public String getGroupId() {
        return getString("group_id");
    }

    public State getState() {
        return getStatus() == Status.LOGGED_IN ? State.LOGGED_IN : State.LOGGED_OUT;
    }

    /** The account's org. */
    public Group2 getGroupObject() {
        return new Group2(getGroupId());
    }

    /** Reads the account's info from its portal again (the account must still be known there). */
    public void loadAccountInfo(ResultCallback<Void> callback) {
        new AccountService().queryAccount(getDomain(), getEmail(), null, callback);
    }
}

package model;

/** One person on a call session: their user id and the name they are shown under. */
public class CallPeer {
    private final String userId;
    private final String name;

    public CallPeer(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}

package data;

/** A user's presence as the meet screen shows it. */
public final class UserPresence {
    private UserPresence() {
    }

    /** The presence code (see PresenceStatus) and the text the user set. */
    public static class Status {
        public final int statusCode;
        public final String statusText;

        public Status(int statusCode, String statusText) {
            this.statusCode = statusCode;
            this.statusText = statusText;
        }
    }
}

package app.meet;

/**
 * A change of the signed-in user's presence: the message, the status (-1 keeps the current one),
 * and the out-of-office message and backup user.
 */
final class PresenceUpdate {
    private final String message;
    private final int status;
    private final String oooMessage;
    private final String oooBackupUser;

    PresenceUpdate(String message, int status, String oooMessage, String oooBackupUser) {
        this.message = message;
        this.status = status;
        this.oooMessage = oooMessage;
        this.oooBackupUser = oooBackupUser;
    }

    /** The message to show: the out-of-office one while out of office, else the presence one. */
    String getMessage() {
        if (status == PresenceApi.STATUS_OUT_OF_OFFICE && oooMessage != null && !oooMessage.isEmpty()) {
            return oooMessage;
        }
        return message;
    }

    int getStatus() {
        return status;
    }

    String getOooBackupUser() {
        return oooBackupUser;
    }
}

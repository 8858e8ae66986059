package app.meet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.model.User;

/**
 * Presence of users: available, busy, out of office (status 400), with a message; queried and
 * updated through the core client, with listeners told of changes.
 */
public interface PresenceApi {

    int STATUS_OFFLINE = 0;
    int STATUS_ONLINE = 100;
    int STATUS_BUSY = 200;
    int STATUS_DND = 300;
    int STATUS_OUT_OF_OFFICE = 400;

    /** Told when presences change. */
    interface PresenceListener {
        default void onPresenceChanged(Collection<PresenceStatus> statuses) {
            onPresenceUpdated(statuses);
        }

        default void onPresenceUpdated(Collection<PresenceStatus> statuses) {
            updatePresence(statuses);
        }

        default void updatePresence(Collection<PresenceStatus> statuses) {
            applyMemberStatus(statuses);
        }

        default void applyMemberStatus(Collection<PresenceStatus> statuses) {
            updateSelection(statuses);
        }

        default void updateSelection(Collection<PresenceStatus> statuses) {
        }

        /** The signed-in user's own presence changed. */
        default void onPresenceChanged(PresenceStatus status) {
        }

        /** The user's kept presence messages changed. */
        default void onPresencesChanged(List<PresenceManager.Presence> presences) {
        }

        default void onStatusesUpdated(List<PresenceManager.PresenceInfo> statuses) {
        }
    }

    /** An out-of-office period. */
    final class ScheduleInfo {
        public final long startTime;
        public final long endTime;

        public ScheduleInfo(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }
    }

    /** One user's presence. */
    class PresenceStatus {
        public final String userId;
        /** The status value (100 available ... 400 out of office). */
        public final int presenceStatus;
        public final int status;
        public final int code;
        public final int presence;
        private final long oooStartTime;
        private final long oooEndTime;
        public final String message;
        public final String statusText;
        public final String detail;
        public final String outOfOfficeMessage;
        public final boolean hasMessage;
        public final boolean showMessage;
        /** Away, a flag of its own under a status of 200 (setAway). */
        public boolean awayMode;
        public final long startTime;
        public final long endTime;
        public final long statusTime;
        public final ScheduleInfo schedule;
        public final User backupUser;
        /** Set by callers that show more: a custom message's title, content and type; the away flag shown. */
        public String customTitle;
        public String customContent;
        public String type;
        public boolean extraInfo;
        public int commentIndex = -1;
        public int reasonType = -1;
        public int sequence;
        public int displaySequence;
        public final boolean customized;
        private final long accessedTime;
        private final boolean hasPushNotification;
        private final long updatedTime;
        private final User oooBackupUser;

        public PresenceStatus(String userId, int status, long oooStartTime, long oooEndTime, String message,
                              boolean customized, long accessedTime, boolean hasPushNotification,
                              long updatedTime, User oooBackupUser) {
            this.userId = userId;
            this.displaySequence = status;
            this.presenceStatus = status;
            this.status = status;
            this.code = status;
            this.presence = status;
            this.statusText = message;
            this.detail = message;
            this.outOfOfficeMessage = status == STATUS_OUT_OF_OFFICE ? message : null;
            this.hasMessage = message != null && !message.isEmpty();
            this.showMessage = hasMessage;
            this.startTime = oooStartTime;
            this.endTime = oooEndTime;
            this.statusTime = updatedTime;
            this.schedule = new ScheduleInfo(oooStartTime, oooEndTime);
            this.backupUser = oooBackupUser;
            this.oooStartTime = oooStartTime;
            this.oooEndTime = oooEndTime;
            this.message = message;
            this.customized = customized;
            this.accessedTime = accessedTime;
            this.hasPushNotification = hasPushNotification;
            this.updatedTime = updatedTime;
            this.oooBackupUser = oooBackupUser;
        }

        /** Marks the presence away or not: its flag, the extra flag shown with it, and its type. */
        public void setAway(boolean away) {
            awayMode = away;
            extraInfo = away;
            type = away ? "away" : null;
        }

        public String getUserId() {
            return userId;
        }

        public int getValue() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public long getOooStartTime() {
            return oooStartTime;
        }

        public long getOooEndTime() {
            return oooEndTime;
        }

        public ScheduleInfo getOooScheduleInfo() {
            return new ScheduleInfo(oooStartTime, oooEndTime);
        }

        public User getOooBackupUser() {
            return oooBackupUser;
        }

        public String getOooBackupUserId() {
            return oooBackupUser == null ? "" : oooBackupUser.getUserId();
        }

        public boolean isOnline() {
            return status == STATUS_ONLINE;
        }

        /** Not yet answered by the service: no status and never updated. */
        public boolean isPending() {
            return status == STATUS_OFFLINE && updatedTime == 0;
        }

        public boolean hasSchedule() {
            return endTime > 0;
        }

        public boolean hasStatusTime() {
            return statusTime > 0;
        }

        public boolean isOffline() {
            return status == STATUS_OFFLINE;
        }

        public boolean isActive() {
            return status == STATUS_ONLINE;
        }

        public boolean isOutOfOffice() {
            return status == STATUS_OUT_OF_OFFICE;
        }

        public long getAccessedTime() {
            return accessedTime;
        }

        public boolean hasPushNotification() {
            return hasPushNotification;
        }

        public long getUpdatedTime() {
            return updatedTime;
        }
    }

    void query(Collection<String> userIds, ResultCallback<List<PresenceStatus>> callback);

    void queryAllContacts(ResultCallback<List<PresenceStatus>> callback);

    /** The presence of one user. */
    default void getPresence(User user, ResultCallback<PresenceStatus> callback) {
        query(Collections.singletonList(user.getUserId()), new ResultCallback<List<PresenceStatus>>() {
            @Override
            public void onSuccess(List<PresenceStatus> statuses) {
                if (statuses == null || statuses.isEmpty()) {
                    callback.onError3(404, "no presence for " + user.getUserId());
                } else {
                    callback.onSuccess(statuses.get(0));
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    void updateStatus(int status, String presenceMessage, String oooMessage, String oooBackupUser, ResultCallback<Void> callback);

    void updateOutOfOffice(long startTime, long endTime, int status, String outOfOfficeMessage, String backupUserJid, ResultCallback<Void> callback);

    void close();

    void addListener(PresenceListener listener);

    void removeListener(PresenceListener listener);
}

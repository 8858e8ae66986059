package app.core;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.call.CallStatus;
import app.meet.SessionManager;
import app.session.MeetResult;
import ui.call.CallStateManager;

/**
 * What the signed-in user's org allows (meetings, recording, video, screen share, e-sign, file
 * sharing ...), read from the org's settings; listeners hear when the settings are read again.
 * A capability is on unless the settings turn it off.
 */
public class CapabilityState {

    /** Told when the capabilities may have changed. */
    public interface Listener {
        default void onUpdated() {
            onStateChanged();
        }

        default void onStateChanged() {
        }
    }

    public interface StateListener extends Listener {
    }

    public interface CapabilityListener extends Listener {
        @Override
        default void onStateChanged() {
            onCapabilityChanged();
        }

        default void onCapabilityChanged() {
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private JSONObject settings() {
        return SessionManager.getInstance().toJson();
    }

    private boolean allowed(String key) {
        return settings().optBoolean(key, true);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners to read the capabilities again. */
    public void refresh() {
        for (Listener l : listeners) l.onUpdated();
    }

    /** Whether standard users see all of the org's teams (not only their own). */
    public boolean isEnabled() {
        return allowed("org_teams_visible");
    }

    public boolean canMeetNow() {
        return isMeetEnabled() && allowed("meet_now_enabled");
    }

    public boolean canScheduleMeet() {
        return isMeetEnabled() && allowed("schedule_meet_enabled");
    }

    public boolean canCallNow() {
        return isMeetEnabled() && allowed("call_now_enabled");
    }

    /** True while the user is in a meet. */
    public boolean isMeetingInProgress() {
        return LiveMeetManager.isMeetInProgress();
    }

    /** True while a one-to-one call is going on. */
    public boolean isCallActive() {
        MeetResult call = CallStateManager.getInstance().getSession();
        return call != null && call.getCallStatus() == CallStatus.CONNECTED;
    }

    public boolean isChatEnabled() {
        return allowed("chat_enabled");
    }

    public int getCallMode() {
        return settings().optInt("call_mode");
    }

    public boolean isMeetEnabled() {
        return allowed("meet_enabled");
    }

    /** Whether admins may start a flow on a member's behalf. */
    public boolean isStartWorkflowEnabled() {
        return allowed("start_workflow_enabled");
    }

    public boolean isCallLogAllowed() {
        return allowed("call_log_enabled");
    }

    public boolean isRecordEnabled() {
        return allowed("record_enabled");
    }

    public boolean isVideoAllowed() {
        return allowed("video_enabled");
    }

    public boolean isScreenShareAllowed() {
        return allowed("screen_share_enabled");
    }

    public boolean isSignEnabled() {
        return allowed("esign_enabled");
    }

    public boolean isFileShareAllowed() {
        return allowed("file_share_enabled");
    }

    /** Whether members may be added to and removed from conversations. */
    public boolean isMemberManagementEnabled() {
        return allowed("member_management_enabled");
    }

    public boolean canCopy() {
        return allowed("copy_enabled");
    }

    public boolean canCreateFolder() {
        return allowed("folder_enabled");
    }

    public boolean canCreatePdf() {
        return allowed("pdf_enabled");
    }

    /** The org keeps files with this extension (lower case, no dot) out of conversations. */
    public boolean isExcludedExtension(String extension) {
        JSONArray excluded = settings().optJSONArray("excluded_file_extensions");
        for (int i = 0; excluded != null && i < excluded.length(); i++) {
            if (excluded.optString(i).equalsIgnoreCase(extension)) return true;
        }
        return false;
    }

    /** Files of the org's excluded types may still be sent. */
    public boolean canSendExcludedFiles() {
        return allowed("send_excluded_files_enabled");
    }

    public boolean canSendNotes() {
        return allowed("note_enabled");
    }

    public boolean canSendAudio() {
        return allowed("audio_enabled");
    }

    public boolean canSendWhiteboard() {
        return allowed("whiteboard_enabled");
    }

    public boolean canSendVideo() {
        return allowed("video_enabled");
    }
    // what members may do with a conversation's actions and members
    public boolean canCreateAction() { return allowed("action_create_enabled"); }
    public boolean canAddMembers() { return allowed("member_add_enabled"); }
    public boolean canInvite() { return allowed("invite_enabled"); }
    public boolean canRemove() { return allowed("member_remove_enabled"); }
    public boolean canEdit() { return allowed("edit_enabled"); }
    public boolean canAssign() { return allowed("assign_enabled"); }
    public boolean canShare() { return allowed("share_enabled"); }
    public boolean canDelete() { return allowed("delete_enabled"); }
    public boolean canArchive() { return allowed("archive_enabled"); }
    public boolean canTransfer() { return allowed("transfer_enabled"); }

    public void addStateListener(StateListener listener) {
        addListener(listener);
    }

    public void removeStateListener(StateListener listener) {
        removeListener(listener);
    }

    /** Capabilities are available once chat is enabled for the account. */
    public boolean isAvailable() {
        return isChatEnabled();
    }
}

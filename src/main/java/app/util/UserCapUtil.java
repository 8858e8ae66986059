/*
 * Enforces plan limits: board and meet member counts, meet duration, upload and cloud sizes, and
 * allowed file types. Each limit is a long read from UserCapRepository, either at level 1 (the
 * "global" getters) or at level 0 (the "Setting" getters). A value of 0 usually means no limit. A
 * check that finds a limit crossed does one of three things: it shows a MaterialAlertDialog, it
 * calls the listener held by LimitNotifier (when one is set), or it posts a numbered BusEvent on
 * the default EventBus. Error-code handlers map server codes 413, 120 and 130 onto these checks
 * and report the code as handled.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.FileSizeHelper;
import com.belrazo.util.Log;

import event.BusEvent;

import app.config.StringRes;

import app.core.AppContext;

import com.belrazo.binder.ui.chat.ChatController;

import app.flow2.FileInfo;
import app.flow2.FileResource;
import app.limit.TimeLimitListener;
import app.limit.LimitListener;
import app.limit.LimitNotifier;

import app.meet.SessionManager;
import app.meet.UserCapRepository;

import app.model.UserBinder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class UserCapUtil {

    /**
     * Key for the level-0 meet duration setting; the level-1 getter uses the same text as a
     * literal.
     */
    private static final String MEET_DUARTION_MAX = "meet_duration_max";

    public static void showBoardUsersLimitAlert(Context context, int appBoardUsers,
                                                long appBoardUsersMax, int stringResId) {
        // The title is formatted with the current count and the max. A stringResId of 0 keeps the
        // default message.
        String title = context.getResources().getString(StringRes.board_users_limit_title,
                appBoardUsers, appBoardUsersMax);
        int reason = StringRes.board_users_limit_message;
        if (stringResId != 0) reason = stringResId;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(title)
                .setMessage(reason)
                .setPositiveButton(StringRes.ok, null);
        builder.show();
    }


    public static void showLimitAlert(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(StringRes.limit_reached_message)
                .setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    /** Handles an error code that means a limit of the plan was reached (see checkCapByCode). */
    public static boolean handleErrorCode(int code) {
        return checkCapByCode(code);
    }

    /** A meet's join failed on a limit of its owner's plan: the cap alert takes it, not the caller. */
    public static boolean shouldHandleError(String sessionId, int code) {
        // The || short-circuits. Code 413 is always taken by checkCapByCode, so the session check
        // runs only for other codes, and among those it acts only on 130.
        return checkCapByCode(code) || checkSessionUsersLimit(sessionId, code);
    }

    /**
     * Returns true for codes 413 and 120 whether or not a limit is set, so callers treat the error
     * as handled.
     */
    public static boolean checkCapByCode(int code) {
        if (code != 413 && code != 120)
            return false;

        long nBinderUsersMax = getBoardUsersMax();
        // Passes the max itself as the count. Because max > max - 1, the listener is told whenever
        // a board limit above 0 exists.
        exceedsBoardUsersLimit(nBinderUsersMax);

        return true;
    }

    public static boolean exceedsBoardUsersLimit(long attendeeCount) {
        long nBinderUsersMax = getBoardUsersMax();
        // count > max - 1 is the same as count >= max. With a max of 10, a count of 10 notifies
        // and returns true, and 9 does not.
        if (nBinderUsersMax > 0 && attendeeCount > (nBinderUsersMax - 1)) {
            // Send exceeds board user limit
            if (LimitNotifier.getListener() != null) {
                LimitNotifier.getListener().onLimitReached();
            }

            return true;
        }
        return false;
    }

    public static boolean checkBoardUsersNumLimit(Context context, int attendeeCount,
                                                  int stringResId) {
        long nBinderUsersMax = getBoardUsersMax();
        Log.d("UserCapUtil", "checkBoardUsersNumLimitation: attendeeCount={}, nBinderUsersMax={}",
                attendeeCount, nBinderUsersMax);
        // The comparison is strictly greater: with a max of 10, a count of 10 passes and 11 shows
        // the alert.
        if (nBinderUsersMax > 0 && attendeeCount > nBinderUsersMax) {
            showBoardUsersLimitAlert(context, attendeeCount, nBinderUsersMax,
                    stringResId);
            return true;
        }
        return false;
    }

    public static boolean checkBoardUsersNumReached(Context context, int attendeeCount,
                                                  int stringResId) {
        long nBinderUsersMax = getBoardUsersMax();
        // Unlike checkBoardUsersNumLimit this uses >=, so a count of 10 with a max of 10 already
        // shows the alert.
        if (nBinderUsersMax > 0 && attendeeCount >= nBinderUsersMax) {
            showBoardUsersLimitAlert(context, attendeeCount, nBinderUsersMax,
                    stringResId);
            return true;
        }
        return false;
    }

    public static boolean checkBoardUsersReached(Context context, int attendeeCount) {
        return checkBoardUsersNumReached(context, attendeeCount, 0);
    }

    /**
     * Compares only against client_max_body_size, and posts no event.
     */
    public static boolean isFileTooLarge(@Nullable ChatController file) {
        if (file == null) {
            return false;
        }
        long nClientMaxBodySize = getClientMaxBodySize();
        return nClientMaxBodySize > 0 && file.getSize() > nClientMaxBodySize;
    }

    /**
     * A size of 0 or less counts as unknown and never trips a limit. The body-size max is checked
     * before the cloud max. For example, with a 100 MB body max and a 1 GB cloud max, a 200 MB
     * file posts event 190. Before posting, the max that was exceeded is stored in AppContext.
     */
    public static boolean checkBodySizeLimit(long size) {
        if (size <= 0) {
            return false;
        }
        long nClientMaxBodySize = getClientMaxBodySize();
        long userCloudMax = getUserCloudMax();
        if (nClientMaxBodySize > 0 && size > nClientMaxBodySize) {
            AppContext.getInstance().setClientMaxBodySize(nClientMaxBodySize);
            BusEvent event = new BusEvent(190);
            EventBus.getDefault().post(event);
            return true;
        } else if (userCloudMax > 0 && size > userCloudMax) {
            AppContext.getInstance().setUserCloudMax(userCloudMax);
            BusEvent event = new BusEvent(191);
            EventBus.getDefault().post(event);
            return true;
        }
        return false;
    }

    public static boolean checkFileSizeLimit(@Nullable ChatController file) {
        if (file == null) {
            return false;
        }
        long size = file.getSize();
        return checkBodySizeLimit(size);
    }

    public static boolean isFilePathTooLarge(String path) {
        if (!StringUtils.isEmpty(path)) {
            return checkBodySizeLimit(FileSizeHelper.getFileSize(path));
        }
        return false;
    }

    /**
     * Each path is first checked alone, and that check may post 190 or 191 and end the loop. After
     * that, the sizes are summed. A total equal to or above the cloud max posts 191, without
     * storing the max in AppContext. A max of 0 means no limit.
     */
    public static boolean checkFilesTotalLimit(List<String> paths) {
        if (paths == null) return false;
        long totalFilesSize = 0;
        for (String path : paths) {
            if (isFilePathTooLarge(path)) return true;
            totalFilesSize += FileSizeHelper.getFileSize(path);
        }
        if (UserCapUtil.getUserCloudMax() == 0 || totalFilesSize < UserCapUtil.getUserCloudMax())
            return false;

        BusEvent event = new BusEvent(191);
        EventBus.getDefault().post(event);
        return true;
    }

    /**
     * Expects an extension. "PDF" becomes ".pdf" before the lookup, but a full name such as
     * "a.pdf" is checked as ".a.pdf". An empty name, or an empty allowed list, allows everything.
     */
    public static boolean isFileTypeAllowed(String name) {
        if (TextUtils.isEmpty(name)) {
            return true;
        }

        String lowerCaseName = name.toLowerCase();
        if (!lowerCaseName.startsWith(".")) {
            lowerCaseName = "." + lowerCaseName;
        }

        List<String> allowedFileTypes = getAllowedFileTypes();
        return TextUtils.isEmpty(lowerCaseName) || allowedFileTypes.isEmpty() || allowedFileTypes.contains(lowerCaseName);
    }

    /**
     * The same pattern as checkFilesTotalLimit, using ChatController sizes in place of sizes read
     * from disk.
     */
    public static boolean checkCloudStorageLimit(List<? extends ChatController> chatControllers) {
        if (chatControllers == null) {
            return false;
        }
        long totalFilesSize = 0;
        for (ChatController cf : chatControllers) {
            if (checkFileSizeLimit(cf)) {
                return true;
            }
            totalFilesSize += cf.getSize();
        }
        if (getUserCloudMax() == 0 || totalFilesSize < getUserCloudMax()) {
            return false;
        }
        BusEvent event = new BusEvent(191);
        EventBus.getDefault().post(event);
        return true;
    }

    /**
     * A null or empty list is allowed. Otherwise a single disallowed name rejects the list.
     */
    public static boolean areFileTypesAllowed(List<String> names) {
        if (names != null && !names.isEmpty()) {
            for (String name : names) {
                if (!isFileTypeAllowed(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Acts only on codes 413 and 130, and returns true for them whatever the checks find. The
     * limit value itself is passed on as the attendee count.
     */
    public static boolean checkSessionUsersLimit(String mUserId, int code) {
        if (code != 413 && code != 130) {
            return false;
        }
        // A host uses the level-1 max; anyone else uses the level-0 setting.
        long limit = getSessionUsersMax();
        if (!LiveMeetManager.getInstance().isHost()) {
            limit = getSessionUsersMaxSetting();
        }
        if (LiveMeetManager.getInstance().isHost()) {
            checkSessionUsersExceeded(true, limit);
        } else {
            checkSessionUsersLimitForUser(mUserId, limit);
        }

        return true;
    }

    /**
     * Acts on codes 120 and 130. For a non-host in a running meet, the limit passed on is the
     * level-0 meet duration setting.
     */
    public static boolean checkSessionUsersLimitByCode(int code) {
        if (code != 120 && code != 130) {
            return false;
        }
        long limit = getSessionUsersMax();
        if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().isHost()) {
            limit = getMeetDurationMaxSetting();
        }
        checkSessionUsersExceeded(true, limit);

        return true;
    }

    /**
     * A duration of 0 means no limit. Returns true once exceeded even when there is no listener;
     * only a TimeLimitListener is told.
     */
    public static boolean checkMeetDurationLimit(long elapsed) {
        long duration = getMeetDurationMax();
        if (duration > 0 && elapsed > duration) {
            if (LimitNotifier.getListener() != null) {
                LimitListener limitListener = LimitNotifier.getListener();
                if (limitListener instanceof TimeLimitListener) {
                    final TimeLimitListener eventhander = (TimeLimitListener) limitListener;
                    eventhander.onMeetDurationLimitReached(duration);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses only the level-0 setting, and trips one below the max. With a max of 10, a count of 9
     * returns true and the listener gets (10, 10).
     */
    public static boolean checkSessionUsersReached(boolean showAlert, long attendeeCount) {
        long nSessionUsersMax = getSessionUsersMaxSetting();

        if (nSessionUsersMax > 0 && attendeeCount >= nSessionUsersMax - 1) {
            if (showAlert && LimitNotifier.getListener() != null) {
                LimitNotifier.getListener().onSessionUsersLimitReached(
                        nSessionUsersMax, attendeeCount + 1);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The max comes from level 1, or from the level-0 setting while a meet is in progress. count >
     * max - 1 means count >= max: with a max of 10, a count of 10 returns true and reports 11.
     */
    public static boolean checkSessionUsersExceeded(boolean showAlert, long attendeeCount) {
        long sessionUsersMax = getSessionUsersMax();
        if (LiveMeetManager.isMeetInProgress()) {
            sessionUsersMax = getSessionUsersMaxSetting();
        }
        if (sessionUsersMax > 0 && attendeeCount > (sessionUsersMax - 1)) {
            if (showAlert && LimitNotifier.getListener() != null) {
                LimitNotifier.getListener().onSessionUsersLimitReached(sessionUsersMax, attendeeCount + 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Trips one member earlier than checkSessionUsersExceeded. With a max of 10, a count of 9
     * returns true and reports 10.
     */
    public static boolean checkSessionUsersAtLimit(boolean showAlert, long attendeeCount) {
        long sessionUsersMax = getSessionUsersMax();
        if (LiveMeetManager.isMeetInProgress()) {
            sessionUsersMax = getSessionUsersMaxSetting();
        }
        if (sessionUsersMax > 0 && attendeeCount >= (sessionUsersMax - 1)) {
            if (showAlert && LimitNotifier.getListener() != null) {
                LimitNotifier.getListener().onSessionUsersLimitReached(sessionUsersMax, attendeeCount + 1);
            }
            return true;
        }
        return false;
    }

    /**
     * The host uses the level-1 max and others the level-0 setting. A non-host's TimeLimitListener
     * is told the user id and the max. Every other listener gets the max and
     * attendeeCount + 1.
     */
    public static boolean checkSessionUsersLimitForUser(String mUserId, long attendeeCount) {
        long sessionUsersMax = getSessionUsersMax();
        if (!LiveMeetManager.getInstance().isHost()) {
            sessionUsersMax = getSessionUsersMaxSetting();
        }

        // The comparison is again count >= max. The method returns true even when no listener is
        // set.
        if (sessionUsersMax > 0 && attendeeCount > (sessionUsersMax - 1)) {
            LimitListener limitListener = LimitNotifier.getListener();
            if (limitListener != null) {
                if (LiveMeetManager.getInstance().isHost()) {
                    limitListener.onSessionUsersLimitReached(sessionUsersMax, attendeeCount + 1);
                } else {
                    if (limitListener instanceof TimeLimitListener) {
                        final TimeLimitListener eventhander = (TimeLimitListener) limitListener;
                        eventhander.onUserSessionLimitReached(mUserId, sessionUsersMax);
                    } else {
                        limitListener.onSessionUsersLimitReached(sessionUsersMax, attendeeCount + 1);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the types with ", " and leaves no separator after the last one. Every dot is removed,
     * so [".pdf", ".tar.gz"] gives "pdf, targz".
     */
    public static String getAllowedFileTypesText() {
        List<String> fileTypes = getAllowedFileTypes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fileTypes.size(); i++) {
            String type = fileTypes.get(i);
            if (type.startsWith(".")) {
                type = type.replace(".", "");
            }
            sb.append(type);
            if (i == fileTypes.size() - 1) continue;
            sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Returns a cutoff timestamp in milliseconds. "Now" is the later of the clock and the current
     * binder's updated time, and the history max is subtracted from it. For example, a history of
     * 86,400,000 ms gives one day before that moment. The result is 0 when no history limit is
     * set, or when the max is larger than "now".
     */
    public static long getBoardHistoryElapsed() {
        long current = System.currentTimeMillis();
        UserBinder binder = AppContext.getInstance().getCurrentBinder();
        if (binder != null) {
            long updatedTime = binder.getUpdatedTime();
            if (current <= updatedTime) {
                current = updatedTime;
            }
        }
        long history = getBoardHistoryMax();
        if (history == 0 || current < history) return 0;
        return current - history;
    }

    /**
     * user capability
     */
    public static long getBoardUsersMax() {
        return getGlobalLongConfig("board_users_max", 0);
    }

    public static long getClientMaxBodySize() {
        return getGlobalLongConfig("client_max_body_size", 0);
    }

    public static long getMeetDurationMax() {
        return getGlobalLongConfig("meet_duration_max", 0);
    }

    public static boolean isMeetRecordingEnabled() {
        return getBooleanConfig(0, "allow_meet_recording", true);
    }

    public static boolean isMeetVoipEnabled() {
        return getBooleanConfig(0, "allow_meet_voip", true);
    }

    public static boolean isMeetTelephonyEnabled() {
        return getBooleanConfig(0, "allow_meet_telephony", true);
    }

    public static long getMeetDurationMaxSetting() {
        return getLongConfig(0, MEET_DUARTION_MAX, 0);
    }

    public static boolean isMeetRecordingGlobalEnabled() {
        return getGlobalBooleanConfig("allow_meet_recording", true);
    }

    public static boolean isMeetVoipGlobalEnabled() {
        return getGlobalBooleanConfig("allow_meet_voip", true);
    }

    public static boolean isMeetTelephonyGlobalEnabled() {
        return getGlobalBooleanConfig("allow_meet_telephony", true);
    }

    public static long getBoardHistoryMax() {
        return getGlobalLongConfig("board_history_max", 0);
    }

    public static long getSessionUsersMax() {
        // Unlike the other limits, this one defaults to 9999, not 0.
        return getGlobalLongConfig("session_users_max", 9999L);
    }

    public static long getSessionUsersMaxSetting() {
        return getLongConfig(0, "session_users_max", 9999L);
    }

    public static long getUserBoardsMax() {
        return getGlobalLongConfig("user_boards_max", 0);
    }

    public static long getUserCloudMax() {
        return getGlobalLongConfig("user_cloud_max", 0);
    }

    public static List<String> getAllowedFileTypes() {
        return getStringListConfig("client_allowed_file_types");
    }

    public static SessionManager getCurrentSession() {
        return SessionManager.getInstance().getCurrentSession();
    }

    /** The lowest app version the server still accepts (client_version_min), or "" when unset. */
    public static String getRequiredVersion() {
        List<String> version = getStringListConfig("client_version_min");
        return version.isEmpty() ? "" : version.get(0);
    }

    private static long getGlobalLongConfig(String key, long defaultValue) {
        return UserCapRepository.getInstance().getLong(1, key, defaultValue);
    }

    private static boolean getGlobalBooleanConfig(String key, boolean defaultValue) {
        // Booleans are stored as longs, and any non-zero value is true. The default is mapped to 1
        // or 0 before the lookup.
        return UserCapRepository.getInstance().getLong(1, key, defaultValue ? 1 : 0) != 0;
    }

    private static boolean getBooleanConfig(int switchLevel, String key, boolean defaultValue) {
        return UserCapRepository.getInstance().getLong(switchLevel, key, defaultValue ? 1 : 0) != 0;
    }

    private static long getLongConfig(int switchLevel, String key, long defaultValue) {
        return UserCapRepository.getInstance().getLong(switchLevel, key, defaultValue);
    }

    private static List<String> getStringListConfig(String key) {
        // String lists are always read at level 1.
        return UserCapRepository.getInstance().getStringList(1, key);
    }

    /** Any of the files is over the upload limit. */
    public static boolean hasFileTooLarge(List<FileResource> files) {
        // Stops at the first file over a limit, and that check may already have posted 190 or 191.
        for (FileResource f : files) {
            if (checkBodySizeLimit(f.getSize())) return true;
        }
        return false;
    }

    /** The file's size (read from its path when unknown) is over a limit. */
    public static boolean exceedsFileSizeLimit(FileInfo info) {
        if (info == null) return false;
        // A size of 0 or less is treated as unknown, so the size is read from disk through the
        // path.
        long size = info.getSize() > 0 ? info.getSize() : FileSizeHelper.getFileSize(info.getPath());
        return checkBodySizeLimit(size);
    }

    /** Messages before this time are past the plan's history (0: the whole history is kept). */
    public static long getMessageCutoffTime() {
        return getBoardHistoryElapsed();
    }

    /** How long the plan keeps a chat's history, in seconds (0: for ever). */
    public static long getMessageRetention() {
        // The stored max is in milliseconds. For example, 86,400,000 gives 86,400 seconds.
        return getBoardHistoryMax() / 1000L;
    }

    /** At or over the conversation's member limit (alert shown); count is the members there now. */
    public static boolean isLimitReached(Context context, int attendeeCount) {
        return checkBoardUsersReached(context, attendeeCount);
    }
}

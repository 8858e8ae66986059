package app.links;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;
import app.api.ApiClient;
import app.config.AppServices;
import app.config.StringRes;
import app.core.AppContext;
import app.core.ClientFactory;
import app.jalvimex.ChatMessageAdapter;
import app.launch.MeetLauncher;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Group2;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.UserBinder;
import app.pdfform.MeetInfo;
import app.pdfform.MeetItem;
import app.protocol.ApiRequest;
import app.util.UserNameUtil;
import com.belrazo.binder.ui.vo.RepeatEntity;
import dialog.AlertDialogBuilder;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Standard error alerts. */
public final class DialogUtils {
    /** True without a board or with no member in it. */
    /** A private meet: only those invited may join. */
    public static boolean isRestricted(Room room) {
        return room != null && room.isPrivate();
    }

    /** The meet asks for a password, and has one. */
    public static boolean hasPassword(Room room) {
        return room != null && room.isAnyPasswordProtected() && !TextUtils.isEmpty(room.getPassword());
    }

    public static boolean isNullOrEmpty(Room room) {
        return room == null || room.getMemberList().isEmpty();
    }

    /** A meet in room may be made private when the signed-in user's org allows private meets. */
    public static boolean isPrivateMeetingAllowed(Room room) {
        return room != null && SessionManager.getInstance().getOrg().isPrivateMeetEnabled();
    }


    private DialogUtils() {
    }

    /** "Something went wrong" with an OK button; onOk hears the button (may be null). */
    public static void showGeneralError(Context context, DialogInterface.OnClickListener onOk) {
        new AlertDialogBuilder(context)
                .setTitle(StringRes.dlg_error_title)
                .setMessage(StringRes.dlg_general_error)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /** A conversation's name and who is in it. */
    public static void showBinderInfo(Context context, UserBinder binder) {
        StringBuilder members = new StringBuilder();
        for (BinderMember member : binder.getMembers()) {
            members.append(members.length() == 0 ? "" : ", ").append(UserNameUtil.getShortName(member));
        }
        new AlertDialogBuilder(context)
                .setTitle(binder.getName())
                .setMessage(members.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The request failed for want of a connection. */
    public static void showConnectionError(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(StringRes.dlg_error_title)
                .setMessage(StringRes.dlg_connection_error)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The signed-in user's entry in a meet's roster or waiting list, or null. */
    public static SessionParticipant findCurrentParticipant(List<SessionParticipant> list) {
        String me = ClientFactory.getApiClient().getUserId();
        if (me != null && me.isEmpty()) {
            me = ClientFactory.getApiClient().getGuestId();
        }
        if (list == null || me == null) {
            return null;
        }
        for (SessionParticipant p : list) {
            if (me.equals(p.getId()) || me.equals(p.getUserId())) {
                return p;
            }
        }
        return null;
    }

    /** The host turned the guest away; onOk hears the OK button. */
    public static void showOkDialog(Context context, DialogInterface.OnClickListener onOk) {
        new AlertDialogBuilder(context)
                .setMessage(StringRes.host_block_guest)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /** The user is already in a meet: only one runs at a time. */
    public static void showInMeetAlert(boolean fromTimeline) {
        new AlertDialogBuilder(AppContext.getCurrentActivity())
                .setMessage(StringRes.d_already_in_meet)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Before a meet is joined from a list: its audio and camera settings. */
    public static void prepareJoin(UserBinder meet) {
        MeetLauncher.prepareJoin(meet);
    }

    /** Tells the service that the Zoom meet was started from the app. */
    public static void recordZoomStart(Context context, String meetId, String joinUrl, ResultCallback<Void> callback) {
        ApiRequest request = new ApiRequest("START_VENDOR_MEET");
        request.addParam("vendor_meet_id", meetId);
        request.addParam("vendor_join_url", joinUrl);
        ClientFactory.getApiClient().send(request, (ApiClient.ResponseCallback) (response, requestId) -> {
            if (callback == null) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    /**
     * A meet scheduled more than ten minutes ahead asks before it starts early: true when that
     * question is shown (onStart hears the start button), false to start at once.
     */
    public static boolean checkStartMeet(UserBinder meet, Context context, DialogInterface.OnClickListener onStart) {
        long start = meet.getScheduledStartTime();
        if (start <= System.currentTimeMillis() + 10 * 60 * 1000L) {
            return false;
        }
        new AlertDialogBuilder(context)
                .setMessage(StringRes.d_start_meet_early)
                .setPositiveButton(StringRes.d_start_now, onStart)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    /** Before scheduling: a meeting without an id is new, and its name falls back to its topic. */
    public static void validateMeetInfo(String meetId, MeetInfo info) {
        if (info == null) {
            return;
        }
        info.setNewMeeting(meetId == null || meetId.isEmpty());
        String name = info.getName() == null ? "" : info.getName().trim();
        if (name.isEmpty() && info.getTopic() != null) {
            name = info.getTopic().trim();
        }
        info.setName(name);
    }

    /** A weekly repeat follows the start: it falls on the start's weekday in the meeting's zone. */
    public static void adjustRepeatToZone(TimeZone zone, long startTime,
                                          RepeatEntity repeat) {
        if (repeat == null || repeat.getFreqType() != RepeatEntity.FREQ_WEEKLY) {
            return;
        }
        List<String> days = repeat.getSelectDays();
        if (days != null && days.size() > 1) {
            return;
        }
        Calendar c = Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
        c.setTimeInMillis(startTime);
        String day = new DateFormatSymbols(Locale.ENGLISH).getWeekdays()[c.get(Calendar.DAY_OF_WEEK)];
        List<String> one = new ArrayList<>();
        one.add(day);
        repeat.setSelectDays(one);
    }

    private static boolean callAllowed = true;

    /** Whether the user may start a call now (the call-now screen's start button follows it). */
    public static void updateCallState(boolean allowed) {
        callAllowed = allowed;
    }

    public static boolean isCallAllowed() {
        return callAllowed;
    }

    /** Records the meet's conversation as the one on screen (the meet joined from a ringer). */
    public static void showBinder(UserBinder binder) {
        if (binder != null) {
            SessionManager.getInstance().setBinder(binder);
        }
    }

    /** The signed-in user is among the meet's members (invited to it). */
    public static boolean isInvited(UserBinder meet) {
        String me = ClientFactory.getApiClient().getUserId();
        if (meet == null || TextUtils.isEmpty(me)) {
            return false;
        }
        for (BinderMember m : meet.getMembers()) {
            if (me.equals(m.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /** Only those invited may join the meet. */
    public static boolean isPrivateMeeting(UserBinder meet) {
        return meet != null && meet.isPrivate();
    }

    /** Joining the meet takes its password. */
    public static boolean isPasswordMeeting(UserBinder meet) {
        return meet != null && meet.isPasswordProtected();
    }

    /** The meet is private, and its portal (info) allows private meets; without info, the meet alone says. */
    public static boolean isPrivateMeeting(Group2 info, UserBinder meet) {
        return isPrivateMeeting(meet) && (info == null || info.isPrivateMeetEnabled());
    }

    public static boolean isPasswordMeeting(Group2 info, UserBinder meet) {
        return isPasswordMeeting(meet);
    }

    public static SessionParticipant findMyRoster(List<SessionParticipant> list) {
        return findCurrentParticipant(list);
    }

    /** The host turned the guest away in the waiting room; onOk hears OK. */
    public static void showBlockedDialog(Context context, DialogInterface.OnClickListener onOk) {
        showOkDialog(context, onOk);
    }

    /** A message with one button; the rest of the arguments are the optional second button. */
    public static void showAlert(Context context, String title, String message, String positiveText,
                                 DialogInterface.OnClickListener positiveListener, String negativeText,
                                 DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    /** A scheduled meeting's topic and time, for a meeting that has no board to open. */
    public static void showMeetDetails(Context context, MeetItem meet) {
        String when = DateUtils.formatDateTime(context, meet.getDate().getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        new AlertDialog.Builder(context)
                .setTitle(meet.getTopic())
                .setMessage(when)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The instances of a recurring meet the user has (those with its session key, or the meet
     * itself), the latest scheduled first.
     */
    public static void loadLatestMeet(UserBinder meet, ResultCallback<Collection<UserBinder>> callback) {
        List<UserBinder> instances = new ArrayList<>();
        for (UserBinder b : AppContext.getInstance().getBinderManager().getBinders()) {
            if (b.isRecurringMeet() && TextUtils.equals(b.getMeetSessionKey(), meet.getMeetSessionKey())) {
                instances.add(b);
            }
        }
        if (instances.isEmpty()) {
            instances.add(meet);
        }
        Collections.sort(instances, (a, b) -> Long.compare(b.getScheduledStartTime(), a.getScheduledStartTime()));
        callback.onSuccess(instances);
    }

    /** Opens the conversation (workspace) the Zoom call was started from. */
    public static void openChat(Context context, String workspace, String chatId, Bundle extras) {
        Bundle args = extras != null ? extras : new Bundle();
        if (chatId != null && !chatId.isEmpty()) args.putString("vendor_meet_id", chatId);
        AppServices.openBinder(workspace, 0, args);
    }

    /** Opens the conversation of a board whose Zoom meeting was just started, with its password. */
    public static void openBinderMeet(Context context, String boardId, String password, Bundle extras) {
        Bundle args = extras != null ? extras : new Bundle();
        args.putString("meet_password", password);
        AppServices.openBinder(boardId, 0, args);
    }

    /** After the start moves: a weekly repeat follows the new start's weekday. */
    public static void updateRepeatStart(TimeZone zone, long startTime,
                                         RepeatEntity repeat) {
        adjustRepeatToZone(zone, startTime, repeat);
    }

    /** An edit that left the repeat alone (no rule of its own) keeps the meet's saved rule. */
    public static void bindRRule(String savedRule, MeetInfo info) {
        if (info != null && info.getRrule() == null) {
            info.setRrule(savedRule == null ? "" : savedRule);
        }
    }

    /** Drops the links of the meet's details that are not web addresses. */
    public static void checkLinks(List<String> links, MeetInfo info) {
        if (links != null) {
            links.removeIf(link -> link == null || !Patterns.WEB_URL.matcher(link.trim()).matches());
        }
    }

    // A meet of a repeating series: its own slot, and the series' first meet (duplicate()).

    private static RepeatEntity repeatOf(UserBinder meet) {
        return AppContext.getInstance().getICalFactory().getRRuleConverter().parseRRule(meet.getRrule());
    }

    /** The date the series is set to end on, or null when it never ends. */
    public static Date getRepeatEnd(UserBinder meet) {
        RepeatEntity repeat = repeatOf(meet);
        return repeat.getEndType() == RepeatEntity.END_ON_DATE ? repeat.getEndDate() : null;
    }

    /** Ends the series just before this meet, so the meets before it stay. */
    public static Date getDefaultRepeatEnd(UserBinder meet) {
        return new Date(meet.getScheduledStartTime() - 1);
    }

    /** The start of the series' first meet, or null when it is unknown. */
    public static Date getMeetStartDate(UserBinder meet) {
        long start = meet.duplicate().getScheduledStartTime();
        return start > 0 ? new Date(start) : null;
    }

    public static Date getDefaultStartDate(UserBinder meet) {
        return new Date(meet.getScheduledStartTime());
    }

    /** This meet is the series' first one. */
    public static boolean isOriginalMeet(UserBinder meet) {
        Date first = getMeetStartDate(meet);
        return first == null || first.getTime() == meet.getScheduledStartTime();
    }

    /** No meet of the series follows this one before the series' end date. */
    public static boolean isLastMeet(UserBinder meet) {
        RepeatEntity repeat = repeatOf(meet);
        Date end = getRepeatEnd(meet);
        if (repeat.getFreqType() == RepeatEntity.FREQ_NEVER) {
            return true;
        }
        if (end == null) {
            return false;
        }
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(meet.getScheduledStartTime());
        int step = Math.max(1, repeat.getInterval());
        if (repeat.getFreqType() == RepeatEntity.FREQ_DAILY) {
            next.add(Calendar.DAY_OF_MONTH, step);
        } else if (repeat.getFreqType() == RepeatEntity.FREQ_WEEKLY) {
            next.add(Calendar.DAY_OF_MONTH, repeat.getSelectDays() != null && repeat.getSelectDays().size() > 1 ? 1 : 7 * step);
        } else {
            next.add(Calendar.MONTH, step);
        }
        return next.getTimeInMillis() > end.getTime();
    }

    /** The series has this one meet only: it doesn't repeat, or its first meet is also its last. */
    public static boolean isOnlyOne(UserBinder meet) {
        return repeatOf(meet).getFreqType() == RepeatEntity.FREQ_NEVER
                || (isOriginalMeet(meet) && isLastMeet(meet));
    }

    /** Who a past meet had: its members, then the invited people who were not members, each once. */
    public static List<ChatMessageAdapter> buildMeetMembers(
            List<BinderMember> members, List<BinderMember> recipients) {
        List<ChatMessageAdapter> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (List<BinderMember> list : Arrays.asList(members, recipients)) {
            for (BinderMember member : list) {
                if (seen.add(member.getUserId())) {
                    rows.add(new ChatMessageAdapter(member));
                }
            }
        }
        return rows;
    }
}

package app.links;

import android.content.Context;
import android.content.DialogInterface;

import app.api.ApiClient;
import app.config.StringRes;
import app.core.AppContext;
import app.core.ClientFactory;
import app.launch.MeetLauncher;
import app.meet.ResultCallback;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import dialog.AlertDialogBuilder;

/** Standard error alerts. */
public final class DialogUtils {
    /** True without a board or with no member in it. */
    /** A private meet: only those invited may join. */
    public static boolean isRestricted(app.model.Room room) {
        return room != null && room.isPrivate();
    }

    /** The meet asks for a password, and has one. */
    public static boolean hasPassword(app.model.Room room) {
        return room != null && room.isAnyPasswordProtected() && !android.text.TextUtils.isEmpty(room.getPassword());
    }

    public static boolean isNullOrEmpty(app.model.Room room) {
        return room == null || room.getMemberList().isEmpty();
    }

    /** A meet in room may be made private when the signed-in user's org allows private meets. */
    public static boolean isPrivateMeetingAllowed(app.model.Room room) {
        return room != null && app.meet.SessionManager.getInstance().getOrg().isPrivateMeetEnabled();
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
        for (app.model.BinderMember member : binder.getMembers()) {
            members.append(members.length() == 0 ? "" : ", ").append(app.util.UserNameUtil.getShortName(member));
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
    public static app.model.SessionParticipant findCurrentParticipant(java.util.List<app.model.SessionParticipant> list) {
        String me = ClientFactory.getApiClient().getUserId();
        if (me != null && me.isEmpty()) {
            me = ClientFactory.getApiClient().getGuestId();
        }
        if (list == null || me == null) {
            return null;
        }
        for (app.model.SessionParticipant p : list) {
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
    public static void validateMeetInfo(String meetId, app.pdfform.MeetInfo info) {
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
    public static void adjustRepeatToZone(java.util.TimeZone zone, long startTime,
                                          com.belrazo.binder.ui.vo.RepeatEntity repeat) {
        if (repeat == null || repeat.getFreqType() != com.belrazo.binder.ui.vo.RepeatEntity.FREQ_WEEKLY) {
            return;
        }
        java.util.List<String> days = repeat.getSelectDays();
        if (days != null && days.size() > 1) {
            return;
        }
        java.util.Calendar c = java.util.Calendar.getInstance(zone != null ? zone : java.util.TimeZone.getDefault());
        c.setTimeInMillis(startTime);
        String day = new java.text.DateFormatSymbols(java.util.Locale.ENGLISH).getWeekdays()[c.get(java.util.Calendar.DAY_OF_WEEK)];
        java.util.List<String> one = new java.util.ArrayList<>();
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
    public static void showBinder(app.model.UserBinder binder) {
        if (binder != null) {
            app.meet.SessionManager.getInstance().setBinder(binder);
        }
    }

    /** The signed-in user is among the meet's members (invited to it). */
    public static boolean isInvited(app.model.UserBinder meet) {
        String me = ClientFactory.getApiClient().getUserId();
        if (meet == null || android.text.TextUtils.isEmpty(me)) {
            return false;
        }
        for (app.model.BinderMember m : meet.getMembers()) {
            if (me.equals(m.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /** Only those invited may join the meet. */
    public static boolean isPrivateMeeting(app.model.UserBinder meet) {
        return meet != null && meet.isPrivate();
    }

    /** Joining the meet takes its password. */
    public static boolean isPasswordMeeting(app.model.UserBinder meet) {
        return meet != null && meet.isPasswordProtected();
    }

    /** The meet is private, and its portal (info) allows private meets; without info, the meet alone says. */
    public static boolean isPrivateMeeting(app.model.Group2 info, app.model.UserBinder meet) {
        return isPrivateMeeting(meet) && (info == null || info.isPrivateMeetEnabled());
    }

    public static boolean isPasswordMeeting(app.model.Group2 info, app.model.UserBinder meet) {
        return isPasswordMeeting(meet);
    }

    public static app.model.SessionParticipant findMyRoster(java.util.List<app.model.SessionParticipant> list) {
        return findCurrentParticipant(list);
    }

    /** The host turned the guest away in the waiting room; onOk hears OK. */
    public static void showBlockedDialog(Context context, DialogInterface.OnClickListener onOk) {
        showOkDialog(context, onOk);
    }

    /** A message with one button; the rest of the arguments are the optional second button. */
    public static void showAlert(android.content.Context context, String title, String message, String positiveText,
                                 DialogInterface.OnClickListener positiveListener, String negativeText,
                                 DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context)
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
    public static void showMeetDetails(android.content.Context context, app.pdfform.MeetItem meet) {
        String when = android.text.format.DateUtils.formatDateTime(context, meet.getDate().getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME);
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(meet.getTopic())
                .setMessage(when)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The instances of a recurring meet the user has (those with its session key, or the meet
     * itself), the latest scheduled first.
     */
    public static void loadLatestMeet(UserBinder meet, ResultCallback<java.util.Collection<UserBinder>> callback) {
        java.util.List<UserBinder> instances = new java.util.ArrayList<>();
        for (UserBinder b : app.core.AppContext.getInstance().getBinderManager().getBinders()) {
            if (b.isRecurringMeet() && android.text.TextUtils.equals(b.getMeetSessionKey(), meet.getMeetSessionKey())) {
                instances.add(b);
            }
        }
        if (instances.isEmpty()) {
            instances.add(meet);
        }
        java.util.Collections.sort(instances, (a, b) -> Long.compare(b.getScheduledStartTime(), a.getScheduledStartTime()));
        callback.onSuccess(instances);
    }

    /** Opens the conversation (workspace) the Zoom call was started from. */
    public static void openChat(Context context, String workspace, String chatId, android.os.Bundle extras) {
        android.os.Bundle args = extras != null ? extras : new android.os.Bundle();
        if (chatId != null && !chatId.isEmpty()) args.putString("vendor_meet_id", chatId);
        app.config.AppServices.openBinder(workspace, 0, args);
    }

    /** Opens the conversation of a board whose Zoom meeting was just started, with its password. */
    public static void openBinderMeet(Context context, String boardId, String password, android.os.Bundle extras) {
        android.os.Bundle args = extras != null ? extras : new android.os.Bundle();
        args.putString("meet_password", password);
        app.config.AppServices.openBinder(boardId, 0, args);
    }

    /** After the start moves: a weekly repeat follows the new start's weekday. */
    public static void updateRepeatStart(java.util.TimeZone zone, long startTime,
                                         com.belrazo.binder.ui.vo.RepeatEntity repeat) {
        adjustRepeatToZone(zone, startTime, repeat);
    }

    /** An edit that left the repeat alone (no rule of its own) keeps the meet's saved rule. */
    public static void bindRRule(String savedRule, app.pdfform.MeetInfo info) {
        if (info != null && info.getRrule() == null) {
            info.setRrule(savedRule == null ? "" : savedRule);
        }
    }

    /** Drops the links of the meet's details that are not web addresses. */
    public static void checkLinks(java.util.List<String> links, app.pdfform.MeetInfo info) {
        if (links != null) {
            links.removeIf(link -> link == null || !android.util.Patterns.WEB_URL.matcher(link.trim()).matches());
        }
    }

    // A meet of a repeating series: its own slot, and the series' first meet (duplicate()).

    private static com.belrazo.binder.ui.vo.RepeatEntity repeatOf(UserBinder meet) {
        return AppContext.getInstance().getICalFactory().getRRuleConverter().parseRRule(meet.getRrule());
    }

    /** The date the series is set to end on, or null when it never ends. */
    public static java.util.Date getRepeatEnd(UserBinder meet) {
        com.belrazo.binder.ui.vo.RepeatEntity repeat = repeatOf(meet);
        return repeat.getEndType() == com.belrazo.binder.ui.vo.RepeatEntity.END_ON_DATE ? repeat.getEndDate() : null;
    }

    /** Ends the series just before this meet, so the meets before it stay. */
    public static java.util.Date getDefaultRepeatEnd(UserBinder meet) {
        return new java.util.Date(meet.getScheduledStartTime() - 1);
    }

    /** The start of the series' first meet, or null when it is unknown. */
    public static java.util.Date getMeetStartDate(UserBinder meet) {
        long start = meet.duplicate().getScheduledStartTime();
        return start > 0 ? new java.util.Date(start) : null;
    }

    public static java.util.Date getDefaultStartDate(UserBinder meet) {
        return new java.util.Date(meet.getScheduledStartTime());
    }

    /** This meet is the series' first one. */
    public static boolean isOriginalMeet(UserBinder meet) {
        java.util.Date first = getMeetStartDate(meet);
        return first == null || first.getTime() == meet.getScheduledStartTime();
    }

    /** No meet of the series follows this one before the series' end date. */
    public static boolean isLastMeet(UserBinder meet) {
        com.belrazo.binder.ui.vo.RepeatEntity repeat = repeatOf(meet);
        java.util.Date end = getRepeatEnd(meet);
        if (repeat.getFreqType() == com.belrazo.binder.ui.vo.RepeatEntity.FREQ_NEVER) {
            return true;
        }
        if (end == null) {
            return false;
        }
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.setTimeInMillis(meet.getScheduledStartTime());
        int step = Math.max(1, repeat.getInterval());
        if (repeat.getFreqType() == com.belrazo.binder.ui.vo.RepeatEntity.FREQ_DAILY) {
            next.add(java.util.Calendar.DAY_OF_MONTH, step);
        } else if (repeat.getFreqType() == com.belrazo.binder.ui.vo.RepeatEntity.FREQ_WEEKLY) {
            next.add(java.util.Calendar.DAY_OF_MONTH, repeat.getSelectDays() != null && repeat.getSelectDays().size() > 1 ? 1 : 7 * step);
        } else {
            next.add(java.util.Calendar.MONTH, step);
        }
        return next.getTimeInMillis() > end.getTime();
    }

    /** The series has this one meet only: it doesn't repeat, or its first meet is also its last. */
    public static boolean isOnlyOne(UserBinder meet) {
        return repeatOf(meet).getFreqType() == com.belrazo.binder.ui.vo.RepeatEntity.FREQ_NEVER
                || (isOriginalMeet(meet) && isLastMeet(meet));
    }

    /** Who a past meet had: its members, then the invited people who were not members, each once. */
    public static java.util.List<app.jalvimex.ChatMessageAdapter> buildMeetMembers(
            java.util.List<app.model.BinderMember> members, java.util.List<app.model.BinderMember> recipients) {
        java.util.List<app.jalvimex.ChatMessageAdapter> rows = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (java.util.List<app.model.BinderMember> list : java.util.Arrays.asList(members, recipients)) {
            for (app.model.BinderMember member : list) {
                if (seen.add(member.getUserId())) {
                    rows.add(new app.jalvimex.ChatMessageAdapter(member));
                }
            }
        }
        return rows;
    }
}

/*
 * Drives the meet editing screen: it loads a meet board (the `UserBinder` in `baseObject`),
 * decides whether to sync it or show cached data, and pushes members, events and edit state to a
 * `MeetEditView`. Recurrence edits build a `MeetInfo` snapshot with `buildMeetUpdate`, change one
 * field (rrule, exdate or start/end times) and send it through `submitMeetUpdate`. Two
 * collaborators are shared by most methods: `meetService`, which handles binder operations and
 * reports to this presenter as its listener, and `meetRepository`, which handles events, members
 * and sync. `initBinder` must run before they are used, and `release` nulls them, so the
 * null-guarded paths become no-ops afterwards. EventBus codes 206, 107 and 212 feed back into the
 * view, and a successful update of an original meet posts code 206 itself.
 */
package app.jalvimex;

import ical.IcalDateTime;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.action.FlowPresenter;
import app.links.DialogUtils;
import app.meet.BinderInteractor;
import app.meet.BinderService;
import app.meet.RemoteApi;
import app.meet.Reporter;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserMeetsInteractor;
import app.model.Account2;
import app.model.Attachment;
import app.model.Attachment2;
import app.model.BinderMember;
import app.model.Feed;
import app.model.Flow;
import app.model.SigneeInfo;
import app.model.User;
import app.model.UserBinder;
import app.pdfform.MeetInfo;
import app.util.BinderUtil;
import app.util.ItemUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import config.ConfigManager;

import event.BusEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import app.core.AppContext;
import core.ICalFactory;
import model.FeedActivity;

public class MeetEditPresenter extends FlowPresenter<MeetEditView, UserBinder> implements BinderService.BinderListener, RemoteApi.SyncListener {
    /**
     * Log tag used by every log call in this presenter.
     */
    static final String TAG3 = "f";

    /**
     * Created in `initBinder` with this presenter registered as its listener, and released and set
     * to null in `release`.
     */
    private BinderService meetService;
    /**
     * Source of events, members, account and online state; created in `initBinder` and
     * disconnected and set to null in `release`.
     */
    private RemoteApi meetRepository;

    /**
     * Once set to true by `showMeetItems` it is never reset, so a meet seen as ended keeps the
     * past-meet member list for the life of this presenter.
     */
    private boolean isPastMeet = false;

    /**
     * Shows the uploading state, then shares one event into the binder and folder. The shared name
     * is made unique against the names listed under "arg_file_list" in the bundle, so the bundle
     * is expected to carry that list.
     */
    private void addFilesToRecord(Attachment2 eventAttachment,
                                  UserBinder binder,
                                  Attachment attachment,
                                  Bundle bundle,
                                  ResultCallback<Void> resultCallback) {
        if (view != null) {
            view.showUploading();
        }
        meetRepository.shareEvent(eventAttachment,
                binder,
                attachment,
                ItemUtils.makeUniqueName(eventAttachment.getDisplayName(), bundle.getStringArrayList("arg_file_list")),
                resultCallback);
    }

    /**
     * Copies the current meet's schedule, recurrence and privacy fields from a duplicate of
     * `baseObject` into a new `MeetInfo`. Invites are always enabled. Fields not set here, such as
     * waiting room, recording, auto record and host only, keep whatever `MeetInfo` starts with.
     */
    private MeetInfo buildMeetUpdate() {
        UserBinder meet = baseObject.duplicate();
        MeetInfo meetInfo = new MeetInfo();
        meetInfo.setTopic(meet.getMeetTopic());
        meetInfo.setAgenda(meet.getMeetAgenda());
        meetInfo.setStartTime(new Date(meet.getScheduledStartTime()));
        meetInfo.setEndTime(new Date(meet.getScheduledEndTime()));
        meetInfo.setRrule(meet.getRrule());
        meetInfo.setTimezone(meet.getMeetTimezone());
        meetInfo.setExdate(meet.getExdate());
        meetInfo.setInviteEnabled(true);
        meetInfo.setOwner(workflowInteractor.getOwner());
        meetInfo.setReminderInterval(meet.getReminderInterval());
        meetInfo.setPasswordProtected(meet.isPasswordProtected());
        meetInfo.setPrivate(meet.isPrivate());
        return meetInfo;
    }

    /**
     * Decides how to present a freshly set or reconnected meet. A match on the current account's
     * user id among the board members counts as owner. Owners, or any meet with a flow template,
     * get a sync listener and a details fetch; the listener refreshes the view on connect,
     * disconnect and state change, and shows retry on heartbeat.
     */
    private void onMeetLoaded() {
        if (baseObject != null) {
            boolean isOwner = false;
            for (BinderMember member : baseObject.getBoard().getMembers()) {
                Account2 account = SessionManager.getInstance().getCurrentAccount();
                if (account != null && member.getUserId().equals(account.getUserId())) {
                    isOwner = true;
                    break;
                }
            }
            // Members and flow-based meets are synced first; others show the cached board right away
            if (isOwner || flowTemplate != null) {
                meetRepository.addListener(new RemoteApi.EmptySyncListener() {

                    @Override
                    public void onConnected() {
                        Log.d(TAG3, "onBinderUpToDate");
                        refreshMeetView();
                    }

                    @Override
                    public void onDisconnected() {
                        Log.d(TAG3, "onBinderUpdated");
                        refreshMeetView();
                    }

                    @Override
                    public void onHeartbeat() {
                        Log.d(TAG3, "onBinderDeleted");
                        if (view != null) {
                            view.showRetry();
                        }
                    }

                    @Override
                    public void onStateChanged(boolean isOnline) {
                        refreshMeetView();
                    }
                });
                meetRepository.fetchItemDetails(baseObject, null);
            } else {
                if (view != null) {
                    showMeetItems(baseObject.getBoard().getMembers());
                    view.showMeetInfo(baseObject.getBoard().getOwner());
                    view.showMeetsAndEditState(getMeetList(), baseObject.getBoard().isEditable());
                }
            }
        } else {
            // A null `baseObject` only logs a warning; the view is left untouched.
            Log.w(TAG3, "onBinderLoadSuccess: no base object!");
        }
    }

    /**
     * `loadMeetList` is asynchronous, so the member list arrives later through `showMeetItems`.
     * The reset, the event list and the owner shown here come from what the repository already
     * holds.
     */
    private void refreshMeetView() {
        loadMeetList();
        if (view != null) {
            view.resetMeetView();
            view.showMeetsAndEditState(getMeetList(), canEditMeet());
            view.showMeetInfo(meetRepository.getAccount().getOwner());
        }
    }

    /**
     * Members are fetched from the repository and shown on success; fetch errors are ignored and
     * the view keeps its last list.
     */
    private void loadMeetList() {
        if (meetRepository != null) {
            meetRepository.fetchMembers(new ResultCallback<List<BinderMember>>() {
                @Override
                public void onSuccess(List<BinderMember> members) {
                    showMeetItems(members);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                }
            });
        }
    }

    /**
     * Caps the recurrence at a computed end date. It uses the repeat end from `DialogUtils`, or
     * its default when none is found, sets it as the end date in the parsed rrule with end type 5,
     * formats the rule back and submits the update with only the rrule changed.
     */
    private void endRepeatAtLastMeet() {
        Date endTime = DialogUtils.getRepeatEnd(baseObject);
        if (endTime == null) {
            endTime = DialogUtils.getDefaultRepeatEnd(baseObject);
        }
        ICalFactory executorProxy = AppContext.getInstance().getICalFactory();
        RepeatEntity repeatEntity = executorProxy.getRRuleConverter().parseRRule(baseObject.getRrule());
        repeatEntity.setEndDate(endTime);
        repeatEntity.setEndType(5);
        String newRrule = executorProxy.getRRuleConverter().formatRRule(repeatEntity);
        MeetInfo meetInfo = buildMeetUpdate();
        meetInfo.setRrule(newRrule);
        submitMeetUpdate(meetInfo);
    }

    /**
     * Past meets, meaning ended with a scheduled end before now, list users built from the members
     * and the board's recipients. Otherwise the members are listed as they are. The past check is
     * sticky through `isPastMeet`.
     */
    private void showMeetItems(List<BinderMember> members) {
        if (baseObject != null && baseObject.isMeetEnded() && baseObject.getScheduledEndTime() < System.currentTimeMillis()) {
            this.isPastMeet = true;
        }
        if (this.isPastMeet) {
            List<ChatMessageAdapter> meetMembers = DialogUtils.buildMeetMembers(members, baseObject.getBoard().getRecipients());
            List<User> items = new ArrayList<>();
            for (ChatMessageAdapter adapter : meetMembers) {
                items.add(adapter.getUser());
            }
            if (view != null) {
                view.showMeetItems(items);
            }
        } else {
            List<User> items = new ArrayList<>();
            for (BinderMember member : members) {
                items.add(member);
            }
            if (view != null) {
                view.showMeetItems(items);
            }
        }
    }

    /**
     * Runs when a view is bound; it calls `fetchAllBinders` with no callback, so any result is not
     * delivered here.
     */
    private void cancelPendingRequest() {
        if (meetService != null) {
            meetService.fetchAllBinders(null);
        }
    }

    /**
     * Adds this occurrence's start to the exdate list. The calendar month is zero-based, so one is
     * added: a start in March gives month 3. An empty old exdate gives just this date; an old
     * value "X" gives "X," followed by the new date, keeping the list comma-separated.
     */
    private void setRepeatOnce() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(baseObject.getScheduledStartTime());
        IcalDateTime date = new IcalDateTime(gregorianCalendar.get(Calendar.YEAR),
                gregorianCalendar.get(Calendar.MONTH) + 1,
                gregorianCalendar.get(Calendar.DAY_OF_MONTH),
                gregorianCalendar.get(Calendar.HOUR_OF_DAY),
                gregorianCalendar.get(Calendar.MINUTE),
                gregorianCalendar.get(Calendar.SECOND));
        String oldExdate = baseObject.getExdate();
        String exdate;
        if (TextUtils.isEmpty(oldExdate)) {
            exdate = date.toString();
        } else {
            exdate = oldExdate + "," + date.toString();
        }
        MeetInfo meetInfo = buildMeetUpdate();
        meetInfo.setExdate(exdate);
        submitMeetUpdate(meetInfo);
    }

    /**
     * Sends every `MeetInfo` field to `updateBinder` against the meet's original board id.
     * `isOriginal` is read before the asynchronous call, so the check reflects the meet as it was
     * before the update. On success an original meet posts BusEvent 206, which other presenters
     * showing the same binder id answer with retry.
     */
    private void submitMeetUpdate(MeetInfo meetInfo) {
        final boolean isOriginal = DialogUtils.isOriginalMeet(baseObject);
        if (view != null) {
            view.showProgress();
        }
        meetService.updateBinder(baseObject,
                baseObject.getMeetOriginalBoardId(),
                meetInfo.getTopic(),
                meetInfo.getStartTime().getTime(),
                meetInfo.getEndTime().getTime(),
                meetInfo.getRrule(),
                meetInfo.getExdate(),
                meetInfo.isPasswordProtected(),
                meetInfo.getTimezone(),
                meetInfo.getAgenda(),
                false,
                false,
                meetInfo.isWaitingRoomEnabled(),
                meetInfo.isPrivate(),
                meetInfo.getReminderInterval(),
                meetInfo.isInviteEnabled(),
                meetInfo.isRecordingEnabled(),
                meetInfo.isAutoRecord(),
                meetInfo.isHostOnly(),
                new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        if (isOriginal) {
                            EventBus.getDefault().post(new BusEvent(baseObject, 206));
                        }
                        if (view != null) {
                            view.hideProgress();
                            view.onMeetChanged();
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TAG3, "updateMeetInfo errorCode{} message{}",
                                errorCode, errorMessage);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    /**
     * Moves the meet to its start date from `DialogUtils`, or its default, and keeps the scheduled
     * length. For example, a 10:00–11:00 meet has a duration of 3,600,000 ms; with an original
     * start of 09:00 the new end is 10:00.
     */
    private void setRepeatOriginal() {
        Date origStartTime = DialogUtils.getMeetStartDate(baseObject);
        if (origStartTime == null) {
            origStartTime = DialogUtils.getDefaultStartDate(baseObject);
        }
        Date origEndTime = new Date(origStartTime.getTime() +
                (baseObject.getScheduledEndTime() - baseObject.getScheduledStartTime()));
        MeetInfo meetInfo = buildMeetUpdate();
        meetInfo.setStartTime(origStartTime);
        meetInfo.setEndTime(origEndTime);
        submitMeetUpdate(meetInfo);
    }

    /**
     * Unarchives the given binder with a progress indicator that is hidden on both success and
     * error; it does nothing while `meetService` is null.
     */
    public void updateMeetThisAndFollowing(UserBinder userBinder) {
        if (meetService != null) {
            if (view != null) {
                view.showProgress();
            }
            meetService.unarchiveBinder(userBinder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Calls `deleteBinder` on the given binder and hides progress whichever way it ends.
     */
    public void updateMeetOnly(UserBinder userBinder) {
        if (view != null) {
            view.showProgress();
        }
        meetService.deleteBinder(userBinder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Scope 10 goes to `updateMeetThisAndFollowing`. Scope 20 passes the binder to
     * `updateMeetOnly` as it is. Any other value passes a duplicate instead.
     */
    public void updateMeetByScope(UserBinder binder, int scope) {
        if (scope == 10) {
            updateMeetThisAndFollowing(binder);
        } else if (scope == 20) {
            updateMeetOnly(binder);
        } else {
            updateMeetOnly(binder.duplicate());
        }
    }

    /**
     * Only the first activity in the list is checked; types 801 and 806 trigger a full view
     * refresh, and other types are left to the superclass.
     */
    @Override
    public void onActivitiesUpdated(List<FeedActivity> activities) {
        super.onActivitiesUpdated(activities);
        if (activities != null && !activities.isEmpty()) {
            Feed activity = activities.get(0);
            if (activity != null) {
                int type = activity.getType();
                if (type == 801
                        || type == 806) {
                    refreshMeetView();
                }
            }
        }
    }

    /**
     * Archives the given binder with progress shown and hidden; it does nothing while
     * `meetService` is null.
     */
    public void deleteMeetThisAndFollowing(UserBinder userBinder) {
        if (meetService != null) {
            if (view != null) {
                view.showProgress();
            }
            meetService.archiveBinder(userBinder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Calls `restoreBinder` on the given binder and hides progress on both outcomes.
     */
    public void deleteMeetOnly(UserBinder userBinder) {
        if (view != null) {
            view.showProgress();
        }
        meetService.restoreBinder(userBinder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Same scope mapping as `updateMeetByScope`: 10 archives, 20 uses the binder as it is, and any
     * other value uses a duplicate.
     */
    public void deleteMeetByScope(UserBinder binder, int scope) {
        if (scope == 10) {
            deleteMeetThisAndFollowing(binder);
        } else if (scope == 20) {
            deleteMeetOnly(binder);
        } else {
            deleteMeetOnly(binder.duplicate());
        }
    }

    /**
     * The checks run in this order, and a meet that is the only occurrence takes the exdate path
     * even if it is also the original or the last. Meets that are neither original nor last also
     * fall through to `setRepeatOnce`.
     */
    public void updateMeetByType() {
        boolean isOnlyOne = DialogUtils.isOnlyOne(baseObject);
        boolean isOriginalMeet = DialogUtils.isOriginalMeet(baseObject);
        boolean isLastMeet = DialogUtils.isLastMeet(baseObject);
        Log.i(TAG3, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}",
                isOnlyOne, isOriginalMeet, isLastMeet);
        if (isOnlyOne) {
            setRepeatOnce();
        } else if (isOriginalMeet) {
            setRepeatOriginal();
        } else if (isLastMeet) {
            endRepeatAtLastMeet();
        } else {
            setRepeatOnce();
        }
    }

    /**
     * Every connection state change re-runs `onMeetLoaded` after the superclass has handled it.
     */
    @Override
    public void onStateChanged(boolean isConnected) {
        super.onStateChanged(isConnected);
        onMeetLoaded();
    }

    /**
     * Returns an empty list, not null, before `initBinder` or after `release`, so callers can pass
     * it straight to the view.
     */
    List<Attachment2> getMeetList() {
        if (meetRepository != null) {
            return meetRepository.getEvents();
        }
        return new ArrayList<>();
    }

    /**
     * The pending-request call runs only after the superclass has bound the view.
     */
    @Override
    public void bindView(MeetEditView view) {
        super.bindView(view);
        cancelPendingRequest();
    }

    /**
     * Replaces the meet being edited and immediately re-runs the load and sync decision for it.
     */
    public void setMeetAndRefresh(UserBinder userBinder) {
        baseObject = userBinder;
        onMeetLoaded();
    }

    /**
     * Setting both collaborators to null here is what makes the null-guarded methods harmless
     * after release.
     */
    @Override
    public void release() {
        super.release();
        if (meetService != null) {
            meetService.release();
            meetService = null;
        }
        if (meetRepository != null) {
            meetRepository.disconnect();
            meetRepository = null;
        }
    }

    /**
     * When any updated binder has the same id as the current meet, the view shows retry once and
     * the scan stops.
     */
    @Override
    public void onBindersUpdated(List<UserBinder> binders) {
        for (UserBinder userBinder : binders) {
            if (BinderUtil.isSameBinderId(userBinder, baseObject)) {
                if (view != null) {
                    view.showRetry();
                }
                break;
            }
        }
    }

    /**
     * Updates the binder time with the given value; both success and error are ignored, and
     * nothing happens while `meetService` is null.
     */
    public void setReminderTime(long time) {
        if (meetService != null) {
            meetService.updateBinderTime(baseObject, time, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onError3(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Finds the event whose id equals `id`, which must be non-null, then binds it. The event
     * string the reporter returns is shown as the download URL, and a reported error shows the
     * recording error. A missing repository or an unknown id returns silently.
     */
    public void openMeetRecordById(String id) {
        if (meetRepository == null) {
            return;
        }
        List<Attachment2> attachment2s = meetRepository.getEvents();
        Attachment2 record = null;
        for (Attachment2 attachment2 : attachment2s) {
            if (id.equals(attachment2.getId())) {
                record = attachment2;
                break;
            }
        }
        if (record == null) {
            return;
        }
        meetRepository.bindEvent(record, new Reporter() {
            @Override
            public void reportEvent(String event, String domain, String sig) {
                if (view != null) {
                    view.showDownloadUrl(event);
                }
            }

            @Override
            public void reportError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showRecordingError();
                }
            }
        });
    }

    /**
     * Action 10 edits recurrence by meet type, 20 ends the series at the last meet and 30 deletes;
     * any other value is ignored.
     */
    public void onMenuAction(int action) {
        if (action == 10) {
            updateMeetByType();
        } else if (action == 20) {
            endRepeatAtLastMeet();
        } else if (action == 30) {
            deleteMeet();
        }
    }

    /**
     * Must run before any method that uses `meetService`: it creates the service, registers this
     * presenter for binder callbacks and creates the repository.
     */
    @Override
    public void initBinder(Flow flow) {
        super.initBinder(flow);
        meetService = createMeetService();
        meetService.addListener(this);
        meetRepository = new BinderInteractor();
    }

    /**
     * Handles three bus codes before passing every event to the superclass. Code 206 shows retry
     * for the same binder id. Code 107 shares a record into a folder. Code 212 marks the meet
     * joinable when the posted list contains `baseObject`. The early returns in the 107 branch
     * also skip the superclass call at the end.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int code = event.getCode();
        if (code == 206) {
            if (BinderUtil.isSameBinderId((UserBinder) event.getData(), baseObject) && view != null) {
                view.showRetry();
            }
        } else if (code == 107) {
            final UserBinder userBinder = (UserBinder) event.getData();
            final Bundle extras = event.getBundle();
            // The folder may end up null when no "BinderFolderVO" parcel was stored, but the
            // bundle and "record_id" are both required.
            if (extras == null) {
                return;
            }
            Parcelable parcelable = event.getBundle().getParcelable("BinderFolderVO");
            BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(parcelable);
            final Attachment folder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;
            String recordId = extras.getString("record_id");
            if (recordId == null) {
                return;
            }
            if (meetRepository == null) {
                return;
            }
            Attachment2 record = null;
            for (Attachment2 attachment2 : meetRepository.getEvents()) {
                if (recordId.equals(attachment2.getId())) {
                    record = attachment2;
                    break;
                }
            }
            if (record == null) {
                return;
            }
            final Attachment2 eventRecord = record;
            // The attached resource is read before sharing starts so the success callback can
            // chain it. Progress is hidden only once the whole chain finishes, or on its first
            // error.
            final Attachment2 videoRecord = record.getAttachedMeetChatResource();
            // Share the record first, then its attached resource, into the chosen folder
            addFilesToRecord(eventRecord,
                    userBinder,
                    folder,
                    extras,
                    new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (videoRecord != null) {
                                addFilesToRecord(videoRecord,
                                        userBinder,
                                        folder,
                                        extras,
                                        new ResultCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                if (view != null) {
                                                    view.hideProgress();
                                                    view.onFilesUploaded();
                                                }
                                            }

                                            @Override
                                            public void onError3(int errorCode, String errorMessage) {
                                                if (view != null) {
                                                    view.hideProgress();
                                                    view.showMeetError(errorCode, errorMessage);
                                                }
                                            }
                                        });
                            } else {
                                if (view != null) {
                                    view.hideProgress();
                                    view.onFilesUploaded();
                                }
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            if (view != null) {
                                view.hideProgress();
                                view.showMeetError(errorCode, errorMessage);
                            }
                        }
                    });

        } else if (code == 212) {
            // `contains` relies on `UserBinder` equality with the current meet object.
            List<UserBinder> userBinders = (List<UserBinder>) event.getData();
            if (view != null) {
                view.setMeetJoinable(userBinders.contains(baseObject));
            }
        }
        super.onSubscribeEvent(event);
    }

    /**
     * When the current meet is among the removed binders, its cache is cleared, members are
     * reloaded and the event list and edit state are redrawn once.
     */
    @Override
    public void onBindersRemoved(List<UserBinder> binders) {
        for (UserBinder userBinder : binders) {
            if (BinderUtil.isSameBinderId(userBinder, baseObject)) {
                baseObject.clearCache();
                loadMeetList();
                if (view != null) {
                    view.resetMeetView();
                    view.showMeetsAndEditState(getMeetList(), canEditMeet());
                }
                break;
            }
        }
    }

    /**
     * Requires both a service and a meet, otherwise it returns at once. It calls `fetchBinder` and
     * tells the view the meet changed on success; errors are ignored.
     */
    public void deleteMeet() {
        if (meetService == null || baseObject == null) {
            return;
        }

        Log.i(TAG3, "deleteNormalMeet");
        meetService.fetchBinder(baseObject, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                if (view != null) {
                    view.onMeetChanged();
                }
            }

            @Override
            public void onError3(int i, String s) {
            }
        });
    }

    /**
     * Provides the `BinderService` implementation that `initBinder` registers as the listener
     * source.
     */
    private BinderService createMeetService() {
        return new UserMeetsInteractor();
    }

    /**
     * Forwards `path` to `LiveMeetManager` and shows the returned entries as recordings; errors
     * are ignored.
     */
    public void loadMeetRecordings(String path) {
        LiveMeetManager.getInstance().getMeetTelConf2(path, new ResultCallback<List<SigneeInfo>>() {
            @Override
            public void onSuccess(List<SigneeInfo> audios) {
                if (view != null) {
                    view.showRecordings(audios);
                }
            }

            @Override
            public void onError3(int i, String s) {
            }
        });
    }

    /**
     * Added binders need no handling on this screen.
     */
    @Override
    public void onBindersAdded(List<UserBinder> binders) {
    }

    @Override
    public void onCount(int count) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void showRetry() {
        super.showRetry();
    }

    /**
     * The config flag wins. When editing is allowed there the result is always true; otherwise it
     * follows the repository's online state, which needs a non-null repository.
     */
    public boolean canEditMeet() {
        return ConfigManager.getInstance().getMeetConfig().isEditAllowed() ? true : meetRepository.isOnline();
    }
}

/*
 * A base screen for scheduling a meeting: it fills a MeetInfo from a form of name, agenda, start
 * and end, repeat, time zone, reminder, security and call switches, then hands it with the
 * participants to an ActionsInteractor. onCreate restores any saved mMeetInfo, builds the invitee
 * list from the arguments and loads items into a view model shared with the host activity.
 * onViewCreated binds the views and then binds the interactor. bindMeetInfo creates mMeetInfo if
 * none was restored and draws it. Pickers for date and time write straight into mMeetInfo. Other
 * pickers run as separate screens and return through launchers. performSchedule checks the form,
 * copies it into mMeetInfo and schedules.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.model.BinderMember;
import app.model.BinderUpdate;
import app.model.Item;
import app.model.Collaborator;
import app.model.Team;
import app.model.UserBinder;

import config.AppConfig;
import app.config.ColorRes;
import app.config.FeatureFlags2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.dateformat.DateFormatter;
import app.util.DateTimeUtils;
import app.links.DialogUtils;
import app.links.JalviMexViewModel;

import options.ReminderFragment;
import app.jalvimex.SecurityOptionsFragment;

import app.contacts.ContactItem;
import app.pdfform.MeetInfo;

import app.util.BinderUtil;
import util.CalendarUtils;
import app.util.DeviceUtils;
import app.util.TimeSetProxy;
import app.util.UserCapUtil;
import app.util.ViewModelFactory;

import scheduler.ActionsInteractor;
import scheduler.DocuSignCredentials;
import scheduler.MembershipManager;
import calendar.TimeZoneInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.core.AppContext;
import core.ICalFactory;

import base.BaseFragment;

import state.StateSaver;

import dialog.AlertDialogBuilder;
import color.ColorUtils2;
import parcel.ParcelUtils;
import contract.ContactPickContract;
import app.config.FeatureFlags;
import repeat.RepeatEndFragment;
import repeat.RepeatOptionFragment;
import sdk.SdkManager;
import zoom.ZoomAuth;

/**
 * Subclasses change behaviour through the protected hooks such as isNativeMeet, setMeetInfo and
 * doSchedule. vendorNameText is never assigned here, so updateVendorName shows nothing until a
 * subclass sets it.
 */
abstract public class AbsSchedulerFragment extends BaseFragment implements View.OnClickListener,
        DocuSignCredentials, ParticipantList.Listener{

    private static final String TAG = "AbsSchedulerFragment";

    /**
     * Read from the "schedule_type" argument. 0 builds an empty participant list. Any other value
     * loads invitees from the arguments, and 1 also brings in the user binder for the default
     * topic and for scheduling.
     */
    protected int scheduleType = 0;
    /**
     * Replaced in onCreate, by both repeat pickers and by loadRepeatFromMeet. The text updaters
     * skip drawing while it is null.
     */
    protected RepeatEntity repeatEntity = null;

    protected MaterialToolbar toolbar;
    private TextView participantLimitView;
    private EditText meetNameEdit;
    private EditText agendaEdit;
    private RelativeLayout startDateLayout;
    private TextView startTimeView;
    private RelativeLayout endDateLayout;
    private TextView endTimeView;
    private RelativeLayout repeatLayout;
    private TextView repeatView;
    private RelativeLayout repeatEndLayout;
    private TextView repeatEndView;
    protected LinearLayout participantContainer;
    private SwitchCompat autoRecordCheckBox;
    private SwitchCompat telephonySwitch;
    private SwitchCompat voipSwitch;
    private SwitchCompat recordingSwitch;
    private TextView autoRecordLabel;
    protected View reminderLayout;
    protected TextView reminderView;
    protected View securityLayout;
    protected TextView securityView;
    private TextView timeZoneView;
    protected View vendorLayout;
    protected TextView vendorNameText;
    protected JalviMexViewModel viewModel;
    protected ActionsInteractor interactor;

    protected ParticipantList participantList;

    /**
     * Filled only in onCreate from the "invitees" argument, and only when scheduleType is not 0.
     * refreshParticipants then copies it into participantList.
     */
    protected List<ContactItem> invitees = new ArrayList<>();

    /**
     * External binder members left out of the invitees for internal users. They are still passed
     * to the invite picker, so it knows about them.
     */
    List<ContactItem> restrictedContacts = new ArrayList<>();

    //BinderMembers which are invited.
    protected List<BinderMember> binderMembers = new ArrayList<>();


    /**
     * Set at the end of bindMeetInfo. doneButtonPressed falls back to it when the name field is
     * empty.
     */
    protected String defaultTopic = "";

    /**
     * Kept across configuration changes by StateSaver in onCreate and onSaveInstanceState. While
     * it is null, bindMeetInfo builds a fresh one, and most handlers assume it is set.
     */
    protected MeetInfo mMeetInfo;

    /**
     * Null until bindMeetInfo runs. The date pickers, the repeat screens and the time formatting
     * all read it, so they must not run before the meeting info is loaded.
     */
    TimeZoneInfo timeZone = null;

    // items handed to the view model together with the current user
    private final List<Item> items = new ArrayList<>();

    // for internal users, external binder members are not added to the invitees
    private boolean isEnterpriseUser = false;

    /**
     * Makes the waiting-room recommendation appear at most once. It is set by showRecurrentWarning
     * and copied back from the security screen's result.
     */
    private boolean hasPoppedUpWaitingRoom = false;


    /**
     * Every launcher is registered while the fragment is being built, as the Activity Result API
     * requires. Each one sends its result to a handler that ignores cancelled or data-less
     * results.
     */
    private ActivityResultLauncher<Intent> inviteLauncher =
            registerForActivityResult(new ContactPickContract(), result -> onInviteContactsResult(result));

    private ActivityResultLauncher<Intent> repeatEndLauncher =
            registerForActivityResult(new ContactPickContract(), result -> onRepeatEndResult(result));

    private ActivityResultLauncher<Intent> repeatLauncher =
            registerForActivityResult(new ContactPickContract(), result -> onRepeatResult(result));

    private ActivityResultLauncher<Intent> timeZoneLauncher =
            registerForActivityResult(new ContactPickContract(), result -> onTimeZoneResult(result));

    private ActivityResultLauncher<Intent> securityLauncher =
            registerForActivityResult(new ContactPickContract(), result -> onSecurityResult(result));

    private ActivityResultLauncher<Intent> remindLauncher =
            registerForActivityResult(new ContactPickContract(), result -> onRemindResult(result));


    /**
     * Pushes invitees into the list, passes the list's resulting participants to the interactor,
     * then reloads the member count so the limit label is up to date.
     */
    private void refreshParticipants() {
        // update participant list
        participantList.setParticipants(invitees, true);
        interactor.updateParticipants(participantList.getParticipants());
        updateParticipantLimit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_abs_scheduler, container, false);
        rootView = view;
        return view;
    }

    /**
     * Opens on the current start date. The earliest choice is today in the selected time zone, so
     * no past day can be picked. StartDateListener edits startCal in place and follows with a time
     * picker.
     */
    private void showStartDatePicker() {
        Calendar startMinCal = Calendar.getInstance(timeZone.getTimeZone());
        Calendar startCal = Calendar.getInstance(timeZone.getTimeZone());
        startCal.setTime(mMeetInfo.getStartDate());
        DatePickerDialog datePickerDialog =
                DatePickerDialog.newInstance(new StartDateListener(this, startCal), startCal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        datePickerDialog.setMinDate(startMinCal);
        datePickerDialog.setAccentColor(ColorUtils2.resolveColor(getContext(), ColorRes.accent_color, 0));

        AndroidUtils.showDatePicker(this, datePickerDialog, "Datepickerdialog");
    }

    /**
     * Opens on the current end date. The earliest choice is the start date, so the end day cannot
     * come before the start day, though the time can still be set earlier on the same day.
     */
    private void showEndDatePicker() {
        Calendar endMaxCal = Calendar.getInstance(timeZone.getTimeZone());
        endMaxCal.setTime(mMeetInfo.getEndDate());
        DatePickerDialog datePickerDialog =
                DatePickerDialog.newInstance(new EndDateListener(this, endMaxCal), endMaxCal);
        Calendar endMinCal = Calendar.getInstance(timeZone.getTimeZone());
        endMinCal.setTimeInMillis(mMeetInfo.getStartDate().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        datePickerDialog.setMinDate(endMinCal);
        datePickerDialog.setAccentColor(ColorUtils2.resolveColor(getContext(), ColorRes.accent_color, 0));
        AndroidUtils.showDatePicker(this, datePickerDialog, "Datepickerdialog");
    }

    /**
     * Sent to the invite picker as "session_users_limitation_enabled". Subclasses can override it
     * to turn the check off.
     */
    public boolean isLimitationEnabled() {
        return true;
    }

    /**
     * Stops at once when the session user cap is reached. The member count minus one is handed to
     * UserCapUtil. Otherwise it opens the invite picker with the current participants plus the
     * restricted contacts, and with the view model's initial members.
     */
    @Override
    public void onAddContactsClick(View view) {
        if (UserCapUtil.checkSessionUsersAtLimit(true, viewModel.getMemberCount() - 1)) {
            return;
        }
        List<ContactItem> contacts = new ArrayList<>();
        contacts.addAll(participantList.getParticipants());
        contacts.addAll(restrictedContacts);
        Intent intent = InviteActivity.createIntent(getHostActivity(), contacts, true, interactor.isAddAllowed(),
                7);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(viewModel.getInitialMembers()));
        intent.putExtra("session_users_limitation_enabled", isLimitationEnabled());
        inviteLauncher.launch(intent);
    }

    @Override
    public void onParticipantsChanged(List<ContactItem> list) {
        if (participantList != null) {
            participantList.refresh();
        }
    }

    @Override
    public void onInviteClicked(View btnCreate) {
        onAddContactsClick(btnCreate);
    }

    /** The participant list reports a removed participant this way. */
    @Override
    public void onMemberAdded(ContactItem item) {
        onParticipantRemoved(item);
    }

    @Override
    public void onParticipantRemoved(ContactItem item) {
        viewModel.removeInvitee(item);
        updateParticipantLimit();
    }

    /**
     * With scheduleType 1 and a binder in the arguments, the binder subtitle becomes the topic. In
     * every other case the name is put into the default-topic format string.
     */
    private String getDefaultMeetTopic(String defaultName) {
        if (scheduleType == 1) {
            UserBinder binder = getUserBinder();
            if (binder != null) {
                return BinderUtil.getBinderSubtitle(binder);
            }
        }
        return AppContext.getFormattedString(StringRes.default_meet_topic, defaultName);
    }

    private String getInputTopic() {
        String topic = null;
        if (getArguments() == null) {
            return topic;
        }
        topic = getArguments().getString("input_topic", null);
        return topic;
    }

    private void onNavigationClick(View view) {
        requireActivity().onBackPressed();
    }

    private void onDoneClick(View view) {
        performSchedule();
    }

    /**
     * Example: a missing argument gives 0, and 0 or any time already past becomes the current
     * time. So the interactor never gets a schedule time in the past.
     */
    private long getScheduleTime() {
        long scheduleTime = 0;
        if (getArguments() != null && getArguments().containsKey("schedule_time")) {
            scheduleTime = getArguments().getLong("schedule_time");
        }

        long now = System.currentTimeMillis();

        if (scheduleTime == 0 || scheduleTime < now) {
            scheduleTime = now;
        }
        return scheduleTime;
    }

    /**
     * True only when the repeat converts to a non-empty rule and the start time is positive.
     * Without an iCal factory the rule is null, so the result is false.
     */
    private boolean isRecurrentMeeting() {
        ICalFactory iCalFactory = AppContext.getInstance().getICalFactory();
        String rrule = iCalFactory != null ? iCalFactory.getRepeatConverter().toRRule(repeatEntity) : null;
        long startTime = mMeetInfo.getStartDate().getTime();
        return !TextUtils.isEmpty(rrule) && startTime > 0L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate because the invitee filter below depends on it.
        isEnterpriseUser = SessionManager.getInstance().getCurrentUser().isInternal();

        // This default is overwritten when bindMeetInfo loads the repeat from the meeting rule, or
        // when a repeat picker returns.
        repeatEntity = new RepeatEntity(0, 4);

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            scheduleType = getArguments().getInt("schedule_type");
        }

        long scheduleTime = getScheduleTime();
        interactor = new MembershipManager();
        interactor.setScheduleTime(scheduleTime);

        // Must come after the interactor is built and before bindMeetInfo. A restored mMeetInfo
        // then stops bindMeetInfo from making a new one.
        StateSaver.restore(this, savedInstanceState);

        if (scheduleType == 0) {
            participantList = new ParticipantList(getHostActivity(),  1, false, this);
        } else {
            participantList = new ParticipantList(getHostActivity(),  3, false, this);

            // Only this branch reads the arguments without a null check, so non-zero schedule
            // types need arguments. Each known value-object type becomes a model item with the
            // same object and item ids. The item goes into both items and invitees. Unknown types
            // are skipped.
            ArrayList<Parcelable> members = (ArrayList<Parcelable>) ParcelUtils.unwrap(getArguments().getParcelable("invitees"));
            if (members != null) {
                for (Object i : members) {
                    if (i instanceof UserContactVO) {
                        Item item = new Collaborator();
                        UserContactVO vo = (UserContactVO) i;
                        item.setObjectId(vo.getObjectId());
                        item.setItemId(vo.getItemId());
                        items.add(item);
                        invitees.add(new ContactItem(item));
                        continue;
                    }
                    if (i instanceof BinderMemberVO) {
                        BinderMember bm = new BinderMember();
                        BinderMemberVO vo = (BinderMemberVO) i;
                        bm.setObjectId(vo.getObjectId());
                        bm.setItemId(vo.getItemId());

                        // && binds tighter than ||, so a member is skipped when it was invited but
                        // has not joined, or when it was removed, whatever else is true.
                        if (!bm.isJoined() && bm.isInvited() || bm.isRemoved()) {
                            continue;
                        }
                        // For internal users, external members go only to restrictedContacts. They
                        // never enter items, binderMembers or invitees.
                        if (isEnterpriseUser && bm.isExternal()) {
                            restrictedContacts.add(ContactItem.of(bm));
                            continue;
                        }
                        items.add(bm);
                        binderMembers.add(bm);
                        invitees.add(new ContactItem(bm));
                        continue;
                    }
                    if (i instanceof UserTeamVO) {
                        Team team = new Team();
                        UserTeamVO vo = (UserTeamVO) i;
                        team.setObjectId(vo.getObjectId());
                        team.setItemId(vo.getItemId());
                        items.add(team);
                        invitees.add(new ContactItem(team));
                        continue;
                    }
                    if (i instanceof BizGroupMemberVO) {
                        BinderUpdate binderUpdate = new BinderUpdate();
                        BizGroupMemberVO vo = (BizGroupMemberVO) i;
                        binderUpdate.setObjectId(vo.getObjectId());
                        binderUpdate.setItemId(vo.getItemId());
                        items.add(binderUpdate);
                        invitees.add(new ContactItem(binderUpdate));
                        continue;
                    }
                }
            }
        }
        // Set after both constructor branches so it holds for every schedule type.
        participantList.setSelectable(false);

        // Scoped to the host activity, so other fragments of the same activity share this view
        // model instance.
        viewModel = new ViewModelProvider(getHostActivity(), ViewModelFactory.getOrCreate(AppContext.getInstance().getApplication())).get(JalviMexViewModel.class);

        //added current user
        items.add(SessionManager.getInstance().getCurrentUser());
        // The current user goes in last, after all invitees, so the member count the view model
        // loads includes the scheduler.
        viewModel.setItems(items, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // The Schedule button lives in the toolbar menu item's action view, not in the layout.
        // Tapping it runs performSchedule.
        Button doneButton = (Button) toolbar.getMenu().findItem(IdRes.menu_done).getActionView().findViewById(IdRes.action_button);
        doneButton.setText(StringRes.action_schedule);
        doneButton.setOnClickListener(this::onDoneClick);

        participantLimitView = view.findViewById(IdRes.participant_limit_text);

        meetNameEdit = view.findViewById(IdRes.meet_name_edit);

        agendaEdit = view.findViewById(IdRes.agenda_edit);
        agendaEdit.setHint(getString(StringRes.agenda_hint));

        startDateLayout = view.findViewById(IdRes.start_date_layout);
        startDateLayout.setOnClickListener(this);
        startTimeView = view.findViewById(IdRes.start_time_text);

        endDateLayout = view.findViewById(IdRes.end_date_layout);
        endDateLayout.setOnClickListener(this);
        endTimeView = view.findViewById(IdRes.end_time_text);

        repeatLayout = view.findViewById(IdRes.repeat_layout);
        repeatLayout.setOnClickListener(this);
        repeatView = view.findViewById(IdRes.repeat_text);

        repeatEndLayout = view.findViewById(IdRes.repeat_end_layout);
        repeatEndLayout.setOnClickListener(this);
        repeatEndView = view.findViewById(IdRes.repeat_end_text);

        participantContainer = view.findViewById(IdRes.participant_container);
        participantList.setContainer(participantContainer);

        autoRecordLabel = view.findViewById(IdRes.auto_record_label);
        autoRecordCheckBox = view.findViewById(IdRes.auto_record_switch);
        View layout = view.findViewById(IdRes.auto_record_layout);
        // The whole auto-record row is hidden when recording is unsupported. When auto-record is
        // forced on, the switch is checked and locked. Otherwise it starts unchecked and editable.
        boolean isUserSupport = interactor.isRecordingSupported();
        layout.setVisibility(isUserSupport ? View.VISIBLE : View.GONE);
        Log.d(TAG, "ScheduleMeetFragment isAutoRecordMeetEnable = {}", interactor.isAutoRecordEnabled());
        if (interactor.isAutoRecordEnabled()) {
            autoRecordLabel.setText(getString(StringRes.auto_record_always_on));
            autoRecordLabel.setEnabled(false);
            autoRecordCheckBox.setEnabled(false);
            autoRecordCheckBox.setChecked(true);
        } else {
            autoRecordCheckBox.setChecked(false);
            autoRecordCheckBox.setEnabled(true);
            autoRecordLabel.setEnabled(true);
            autoRecordLabel.setText(getString(StringRes.auto_record));
        }

        telephonySwitch = view.findViewById(IdRes.telephony_switch);
        // The telephony and VoIP rows both depend on the same telephony flag. doneButtonPressed
        // ignores both switches when that flag is off.
        view.findViewById(IdRes.telephony_layout).setVisibility(SdkManager.getInstance().getAppConfig().isTelephonyEnabled() ? View.VISIBLE : View.GONE);

        voipSwitch = view.findViewById(IdRes.voip_switch);
        view.findViewById(IdRes.voip_layout).setVisibility(SdkManager.getInstance().getAppConfig().isTelephonyEnabled() ? View.VISIBLE : View.GONE);

        view.findViewById(IdRes.time_zone_layout).setOnClickListener(this);
        timeZoneView = view.findViewById(IdRes.time_zone_text);

        recordingSwitch = (SwitchCompat) view.findViewById(IdRes.recording_switch);
        vendorLayout = view.findViewById(IdRes.vendor_layout);

        reminderLayout = view.findViewById(IdRes.reminder_layout);
        reminderLayout.setOnClickListener(this);
        reminderView = view.findViewById(IdRes.reminder_text);

        securityLayout = view.findViewById(IdRes.security_layout);
        securityLayout.setOnClickListener(this);
        securityView = view.findViewById(IdRes.security_text);

        // Guests and configurations that hide reminders get no reminder row. The reminder offset
        // then stays as bindMeetInfo set it, 0 for a new meeting.
        if (SessionManager.getInstance().getCurrentUser().isGuest() || AppConfig.isReminderHidden()) {
            // reminder is hidden for guest users or when configured so
            if (reminderLayout != null) reminderLayout.setVisibility(View.GONE);
        }

        // Binding comes last so that every view the callbacks touch has been found already. It
        // pairs with unbind in onDestroyView.
        if (interactor != null) {
            interactor.bind(this);
        }
    }

    /**
     * Shows the label only when a positive cap is exceeded. Example: cap 100 with 105 entries in
     * the result shows "… (105/100)". A cap of 0 or less, or 100 entries or fewer, hides it.
     */
    private void updateParticipantLimit() {
        viewModel.loadMemberCount(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                long sessionUsersLimit = UserCapUtil.getSessionUsersMax();
                if (sessionUsersLimit > 0 && result.size() > sessionUsersLimit) {
                    participantLimitView.setText(String.format(Locale.getDefault(),"%s (%d/%d)",
                            getString(StringRes.participants_over_limit), result.size(), sessionUsersLimit));
                    participantLimitView.setVisibility(View.VISIBLE);
                } else {
                    participantLimitView.setVisibility(View.GONE);
                }
            }

            // On error the label keeps whatever state it last had.
            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (interactor != null) {
            interactor.unbind();
        }
    }

    /**
     * Release happens once here, and nulling makes the later interactor != null guards skip their
     * calls.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (interactor != null) {
            interactor.release();
            interactor = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onInviteesUpdated(List<ContactItem> invitees) {
        // do not need to update schedule invitees
    }

    /**
     * Dispatches by view id. The date rows open in-place pickers. The repeat, repeat-end, reminder
     * and security rows open fragment screens through ActivityNavigator with the matching
     * launcher. The time-zone row opens TimeZoneActivity. Each screen gets the current start time
     * or settings it needs.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (IdRes.start_date_layout ==  viewId) {
            showStartDatePicker();
        } else if (IdRes.end_date_layout == viewId) {
            showEndDatePicker();
        } else if (IdRes.repeat_layout == viewId) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("RepeatEntity", ParcelUtils.wrap(repeatEntity));
            bundle.putLong("startTime", mMeetInfo.getStartDate().getTime());
            bundle.putSerializable("extra_timezone", timeZone.getTimeZone());
            ActivityNavigator.startForResult(getHostActivity(), repeatLauncher, BinderNavigator.getTransitionFlags(8), RepeatOptionFragment.class.getName(), bundle);
        } else if (IdRes.repeat_end_layout == viewId) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("RepeatEntity", ParcelUtils.wrap(repeatEntity));
            bundle.putLong("extra_schedule_meet_start_time", mMeetInfo.getStartDate().getTime());
            bundle.putSerializable("extra_timezone", timeZone.getTimeZone());
            ActivityNavigator.startForResult(getHostActivity(), repeatEndLauncher, BinderNavigator.getTransitionFlags(8), RepeatEndFragment.class.getName(), bundle);
        } else if (IdRes.time_zone_layout == viewId) {
            // the time zone picker is not offered on legacy devices
            if (DeviceUtils.isLegacyDevice()) {
                return;
            }
            Intent intent = new Intent(getHostActivity(), TimeZoneActivity.class);
            intent.putExtra("startTime", mMeetInfo.getStartDate().getTime());
            timeZoneLauncher.launch(intent);
        } else if (IdRes.reminder_layout == viewId) {
            Bundle bundle = new Bundle();
            bundle.putLong("remind_me_offset", mMeetInfo.getRemindOffset());
            ActivityNavigator.startForResult(getHostActivity(), remindLauncher, BinderNavigator.getTransitionFlags(8), ReminderFragment.class.getName(), bundle);
        } else if (IdRes.security_layout == viewId) {
            Bundle bundle = new Bundle();
            // Maps the meeting's security flags to a type code, with private first, then password,
            // then waiting room, then 1 for none. onSecurityResult maps the same codes back: 4, 3,
            // 2, and anything else.
            int type;
            if (mMeetInfo.isPrivateEnabled()) {
                type = 4;
            } else if (mMeetInfo.isPasswordEnabled()) {
                type = 3;
            } else if (mMeetInfo.isWaitingRoomEnabled()) {
                type = 2;
            } else {
                type = 1;
            }
            bundle.putInt("arg_security_type", type);
            // Passing the flag in lets the security screen avoid repeating a recommendation the
            // user has already seen.
            bundle.putBoolean("has_popped_up_waiting_room_recommended", hasPoppedUpWaitingRoom);
            bundle.putBoolean("is_recurrent_meeting", isRecurrentMeeting());
            ActivityNavigator.startForResult(getHostActivity(), securityLauncher, BinderNavigator.getTransitionFlags(8), SecurityOptionsFragment.class.getName(), bundle);
        }
    }

    /**
     * Scheduling is skipped if any check fails. checkConditions has already shown the reason or
     * logged it, and it has already copied the form into mMeetInfo.
     */
    protected void performSchedule() {
        Log.d(TAG, "performSchedule: ");
        if (!checkConditions()) {
            Log.w(TAG, "performSchedule: conditions not satisfied!");
            return;
        }
        scheduleMeet();
    }

    /** Copies the form into mMeetInfo; vendor schedulers add their own fields. */
    protected void setMeetInfo() {
        doneButtonPressed();
    }

    /** Whether the form passes the checks (and so has been copied into mMeetInfo). */
    protected boolean isSwitchEnabled() {
        // Has the same side effects as checkConditions: it may show the limit or start-time dialog
        // and always redraws nothing but overwrites mMeetInfo from the form when it gets past the
        // cap check.
        return checkConditions();
    }

    /** Schedules mMeetInfo as it stands (a vendor scheduler calls it once its vendor meeting exists). */
    protected void doSchedule() {
        scheduleMeet();
    }

    /** A meeting of this service itself, not of an outside vendor. */
    protected boolean isNativeMeet() {
        return true;
    }

    protected MaterialToolbar getMToolbar() {
        return toolbar;
    }

    /** Shows the vendor of the meeting: the outside vendor's name, or this service. */
    protected void updateVendorName(MeetInfo info) {
        // Shows the vendor name when the info's vendor service equals the fixed vendor key, or
        // when the subclass is not native. A null info compares as null, so a native subclass then
        // shows the native name.
        if (vendorNameText != null) {
            vendorNameText.setText("SERVICE_ZOOM".equals(info == null ? null : info.getVendorService()) || !isNativeMeet()
                    ? getString(StringRes.vendor_zoom) : getString(StringRes.vendor_native));
        }
    }

    /**
     * Null when the fragment has no arguments or no "client_token" entry.
     */
    protected ZoomAuth.ZoomClientToken getClientToken() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("client_token");
    }

    /**
     * Does nothing after onDestroy has released the interactor. With scheduleType 1 it also passes
     * the binder and the invited binder members. Otherwise those are null.
     */
    protected void scheduleMeet() {
        Log.d(TAG, "scheduleMeet: ");
        if (interactor != null) {
            List<ContactItem> contacts = participantList != null ? participantList.getParticipants() : null;
            if (scheduleType == 1) {
                UserBinder binder = getUserBinder();
                interactor.schedule(mMeetInfo, contacts, binder, binderMembers);
            } else {
                interactor.schedule(mMeetInfo, contacts, null, null);
            }
        }
    }

    protected void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaEdit != null ) {
            agendaEdit.setText(agenda);
        }
    }

    /**
     * The time is formatted with both the device's default zone and the chosen meeting zone.
     * setMeetStartTimes works the same way.
     */
    protected void setMeetEndTimes(long endTimes) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeView != null) {
            endTimeView.setText(DateTimeUtils.formatDateTimeWithZone(getHostActivity(), endTimes,
                    TimeZone.getDefault(), timeZone.getTimeZone()));
        }
    }

    /**
     * Needs onViewCreated to have run, because it reads the name, agenda and switch views
     * directly. A null mMeetInfo is only logged.
     */
    protected void doneButtonPressed() {
        if (mMeetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        String topic = meetNameEdit.getText().toString();
        // An empty name field uses the "input_topic" argument first, then the default topic built
        // from defaultTopic.
        if (TextUtils.isEmpty(topic)) { // use default topic
            topic = resolveMeetName(defaultTopic);
        }
        mMeetInfo.setName(topic);
        mMeetInfo.setAgenda(agendaEdit.getText().toString());

        // Without an iCal factory the rule already in mMeetInfo is kept, so repeat changes made in
        // the form are not saved.
        ICalFactory iCalFactory = AppContext.getInstance().getICalFactory();
        if (iCalFactory != null) {
            mMeetInfo.setRrule(iCalFactory.getRepeatConverter().toRRule(repeatEntity));
        }
        // A row that is hidden or unsupported always saves false, whatever its hidden switch
        // shows. Recording is the one setting taken from its switch with no such gate.
        mMeetInfo.setAutoRecord(interactor.isRecordingSupported() ? autoRecordCheckBox.isChecked() : false);
        mMeetInfo.setTelephonyEnabled(SdkManager.getInstance().getAppConfig().isTelephonyEnabled() ? telephonySwitch.isChecked() : false);
        mMeetInfo.setVoipEnabled(SdkManager.getInstance().getAppConfig().isTelephonyEnabled() ? voipSwitch.isChecked() : false);
        mMeetInfo.setRecordingEnabled(recordingSwitch.isChecked());
    }

    /**
     * Order of choice: the non-empty "input_topic" argument, then the binder subtitle for
     * scheduleType 1, then the default format built from defaultName.
     */
    protected String resolveMeetName(String defaultName) {
        String topic = getInputTopic();

        if (TextUtils.isEmpty(topic)) {
            topic = getDefaultMeetTopic(defaultName);
        }

        return topic;
    }

    protected void setMeetName(String meetName) {
        Log.i(TAG, "setMeetName");
        if (meetNameEdit != null) {
            meetNameEdit.setText(meetName);
        }
    }

    protected void setMeetStartTimes(long startTimes) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeView != null) {
            startTimeView.setText(DateTimeUtils.formatDateTimeWithZone(getHostActivity(), startTimes,
                    TimeZone.getDefault(), timeZone.getTimeZone()));
        }
    }

    /**
     * The offset is turned into text by DateFormatter. A null info leaves the text as it is.
     */
    protected void updateReminderText(MeetInfo info) {
        if (info == null) {
            return;
        }
        long reminderOffset = info.getRemindOffset();
        reminderView.setText(DateFormatter.formatReminder(getResources(), reminderOffset));
    }

    /**
     * Hides the keyboard before finishing so that it does not stay up over the previous screen.
     */
    @Override
    public void onCancel() {
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), meetNameEdit);
        getHostActivity().finish();
    }

    /**
     * Writes mMeetInfo through the generated state binder. onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        StateSaver.save(this, outState);
    }

    /**
     * Checking the conditions, will return true when all the conditions are satisfied.
     */
    protected boolean checkConditions() {
        Log.d(TAG, "checkConditions: ");
        // show a popup when the session users exceed the max capacity
        if (UserCapUtil.checkSessionUsersExceeded(false, viewModel.getMemberCount() - 1)) {
            // Example: 12 members with a cap of 10 gives a message like "… (12/10)". The full
            // member count is shown here, while the check itself was given the count minus one.
            long sessionUsersMax = UserCapUtil.getSessionUsersMax();
            long sessionUsersCount = viewModel.getMemberCount();
            String title = AppContext.getString(StringRes.session_users_limit_title);
            String tips = AppContext.getString(StringRes.session_users_limit_message);
            String message = String.format(Locale.getDefault(),"%s (%d/%d)", tips, sessionUsersCount, sessionUsersMax);
            MXAlertDialog.showAlert(AppContext.getContext(), title, message, StringRes.button_ok, null);
            return false;
        }
        // Copying the form happens only after the cap check passes. So a capped attempt leaves
        // mMeetInfo unchanged.
        ActivityNavigator.hideProgress(getHostActivity());
        setMeetInfo();

        Date startDate = mMeetInfo.getStartDate();
        Date endDate = mMeetInfo.getEndDate();

        // check if the start time is before than now.
        Calendar now = Calendar.getInstance();
        // Seconds and milliseconds are dropped, so a start inside the current minute still passes.
        // Example: at 10:07:42 the cut-off is 10:07:00, and a start at 10:07:00 is accepted.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        if (startDate.before(now.getTime())) {
            Log.w(TAG, "Schedule meet start date is before now.");
            AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
            builder.setTitleRes(StringRes.invalid_start_time_title)
                    .setMessageRes(StringRes.invalid_start_time_message)
                    .setNegativeButton(StringRes.button_ok, (dialog, which) -> dialog.dismiss())
                    .setDismissible(false);
            builder.showDialog();
            return false;
        }

        // This failure shows no dialog. It is only logged.
        if (endDate.before(startDate)) {
            Log.w(TAG, "Schedule meet end date is before start date.");
            return false;
        }

        DialogUtils.validateMeetInfo(mMeetInfo.getMeetId(), mMeetInfo);

        return true;
    }

    @Override
    public void onNoPermission() {
        ActivityNavigator.showErrorMessage(AppContext.getContext(), AppContext.getString(StringRes.no_permission));
    }

    /**
     * Code 413 shows the request-too-large dialog. Codes 130 and 120 show the user cap alert. Any
     * other code shows its message.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        if (errorCode == 413) {
            AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
            builder.setMessageRes(StringRes.error_request_too_large)
                    .setPositiveButton(StringRes.button_ok, null);
            builder.showDialog();
        } else if (errorCode == 130 || errorCode == 120) {
            UserCapUtil.showLimitAlert(getContext());
        } else {
            ActivityNavigator.showErrorMessage(AppContext.getContext(), errorMsg);
        }
    }

    @Override
    public void onMeetInfoLoaded(MeetInfo meetInfo, String topic) {
        bindMeetInfo(meetInfo, topic);
    }

    /**
     * refreshParticipants runs first, so the participants are drawn even when mMeetInfo already
     * exists. Only the start and end dates are taken from the loaded meetInfo, and only when no
     * mMeetInfo was restored. After that the form is always drawn from mMeetInfo.
     */
    private void bindMeetInfo(MeetInfo meetInfo, String topic) {
        // update participant list
        refreshParticipants();

        if (mMeetInfo == null) {
            mMeetInfo = new MeetInfo();
            mMeetInfo.setName(resolveMeetName(topic));
            mMeetInfo.setStartDate(meetInfo.getStartDate());
            mMeetInfo.setEndDate(meetInfo.getEndDate());
            mMeetInfo.setNewMeeting(true);
            mMeetInfo.setTimeZone(DateTimeUtils.getDefaultZoneId());
            mMeetInfo.setRemindOffset(0L);
            // Exactly one security mode is turned on for a new meeting, chosen from the org
            // settings in the same order that updateSecurityText checks them.
            if (SdkManager.getInstance().getUserManager().getOrgSettings().isPrivateMeetingEnabled()) {
                //Private Meeting
                mMeetInfo.setPrivateEnabled(true);
            } else if (SdkManager.getInstance().getUserManager().getOrgSettings().isPasswordMeetingEnabled()) {
                //Password Meeting
                mMeetInfo.setPasswordEnabled(true);
            } else {
                //Waiting Room
                mMeetInfo.setWaitingRoomEnabled(true);
            }
        }
        // An empty stored zone falls back to the device zone. timeZone is set here, so the pickers
        // and the time text can use it.
        String zoneId = TextUtils.isEmpty(mMeetInfo.getTimeZoneId()) ? DateTimeUtils.getDefaultZoneId() : mMeetInfo.getTimeZoneId();
        timeZone = DateTimeUtils.createTimeZoneInfo(zoneId);
        setMeetName(mMeetInfo.getName());
        setMeetAgenda(mMeetInfo.getAgenda());
        setMeetStartTimes(mMeetInfo.getStartDate().getTime());
        setMeetEndTimes(mMeetInfo.getEndDate().getTime());
        // When the recurring-meeting flag is off, repeatEntity keeps the default from onCreate.
        if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.RECURRING_MEETING)) {
            loadRepeatFromMeet(mMeetInfo);
        }
        updateReminderText(mMeetInfo);
        updateSecurityText(mMeetInfo);
        defaultTopic = topic;
        updateTimeZoneText();
    }

    /**
     * Shown when a security-free meeting becomes recurring. Setting the flag keeps onRepeatResult
     * from showing it again.
     */
    private void showRecurrentWarning(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitleRes(StringRes.waiting_room_recommended_title)
                .setMessageRes(StringRes.waiting_room_recommended_message)
                .setPositiveButton(StringRes.button_ok, null);
        builder.showDialog();
        hasPoppedUpWaitingRoom = true;
    }

    /**
     * Parses the rule stored in mMeetInfo, not the one in info. Without an iCal factory
     * repeatEntity stays as it was. The text is redrawn in either case.
     */
    protected void loadRepeatFromMeet(MeetInfo info) {
        if (info == null) return;
        ICalFactory iCalFactory = AppContext.getInstance().getICalFactory();
        if (iCalFactory != null) {
            repeatEntity = iCalFactory.getRepeatConverter().fromRRule(mMeetInfo.getRrule());
        }
        updateRepeatText();
    }

    /**
     * Frequency type 0 shows "never" and hides the repeat-end row. Any other type shows the
     * description and the row, and refreshes the end text.
     */
    private void updateRepeatText() {
        if (repeatView == null) {
            return;
        }
        if (repeatEntity != null) {
            String repeatDesc;
            if (repeatEntity.getFreqType() == 0) {
                repeatDesc = getString(StringRes.repeat_never);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.GONE);
                }
            } else {
                repeatDesc = BinderUtil.getRepeatDescription(repeatEntity);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.VISIBLE);
                }
                updateRepeatEndText();
            }
            repeatView.setText(repeatDesc);
        }
    }

    /**
     * End type 4 shows "never". Any other end type formats the end date in both the device zone
     * and the meeting zone.
     */
    private void updateRepeatEndText() {
        if (repeatEntity != null && repeatEndView != null) {
            if (repeatEntity.getEndType() == 4) {
                repeatEndView.setText(getString(StringRes.repeat_never));
            } else {
                repeatEndView.setText(DateTimeUtils.formatDateWithZone(getHostActivity(), repeatEntity.getEndDate().getTime(),
                        TimeZone.getDefault(), timeZone.getTimeZone()));
            }
        }
    }

    private void updateTimeZoneText() {
        if (timeZone == null || timeZoneView == null) {
            return;
        }
        timeZoneView.setText(timeZone.getDisplayName());
    }

    /**
     * Org settings come first: a private or password org forces that label whatever the meeting's
     * flags say. Otherwise the meeting's flags are checked, waiting room first. A null info then
     * leaves the text unchanged.
     */
    protected void updateSecurityText(MeetInfo info){
        if (SdkManager.getInstance().getUserManager().getOrgSettings().isPrivateMeetingEnabled()) {
            securityView.setText(getResources().getString(StringRes.security_private));
        } else if (SdkManager.getInstance().getUserManager().getOrgSettings().isPasswordMeetingEnabled()) {
            securityView.setText(getResources().getString(StringRes.security_password));
        } else {
            if (info == null) return;
            if (info.isWaitingRoomEnabled()) {
                securityView.setText(StringRes.security_waiting_room);
            } else if (info.isPasswordEnabled()) {
                securityView.setText(getResources().getString(StringRes.security_password));
            } else if (info.isPrivateEnabled()){
                securityView.setText(getResources().getString(StringRes.security_private));
            } else {
                securityView.setText(getResources().getString(StringRes.security_none));
            }
        }
    }

    /**
     * Holds the calendar that was shown in the start date picker. onDateSet writes the date into
     * it and StartTimeListener writes the time, so the two stay linked through this object.
     */
    static class StartDateListener implements DatePickerDialog.OnDateSetListener {
        final AbsSchedulerFragment fragment;
        final Calendar calendar;

        StartDateListener(AbsSchedulerFragment fragment, Calendar calendar) {
            this.fragment = fragment;
            this.calendar = calendar;
        }

        
        public void Ab(DatePickerDialog view, Calendar calendar) {
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // Only the date fields change here, and the hour and minute stay as they were. Those
            // are what the time picker opens on.
            calendar.set(year, monthOfYear, dayOfMonth);

            TimePickerDialog dialog = TimePickerDialog.newInstance(
                    (TimePickerDialog.OnTimeSetListener) TimeSetProxy.create(new StartTimeListener(this)),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    false);

            dialog.enableSeconds(false);

            // Hours step by 1 and minutes by 5 in the picker.
            dialog.setTimeInterval(1, 5);
            dialog.setAccentColor(ColorUtils2.resolveColor(fragment.getContext(), ColorRes.accent_color, 0));

            // The picked day is compared with today in the meeting zone. On today the earliest
            // time is now, and on any other day it is midnight.
            Calendar current = Calendar.getInstance(fragment.timeZone.getTimeZone());
            if (calendar.get(Calendar.YEAR) == current.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR)) {
                dialog.setMinTime(current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), current.get(Calendar.SECOND));
            } else {
                dialog.setMinTime(0, 0, 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dialog.setThemeDark(AndroidUtils.isDarkMode(fragment.getContext()));
            }
            AndroidUtils.showTimePicker(fragment, dialog, "Timepickerdialog");
        }
    }

    /**
     * Applies the picked time as the new start and puts the end exactly one hour later. So any end
     * the user chose earlier is replaced.
     */
    static class StartTimeListener implements TimeSetProxy.TimeSetCallback2 {
        final StartDateListener dateListener;

        StartTimeListener(StartDateListener dateListener) {
            this.dateListener = dateListener;
        }

        @Override
        public void onTimeSet(int hour, int minute, int second) {
            dateListener.calendar.set(Calendar.HOUR_OF_DAY, hour);
            dateListener.calendar.set(Calendar.MINUTE, minute);
            // The old start is kept so that a change of day can be found after the update.
            long dateBeforeChange = dateListener.fragment.mMeetInfo.getStartDate().getTime();
            dateListener.fragment.setMeetStartTimes(dateListener.calendar.getTimeInMillis());
            if (dateListener.fragment.mMeetInfo != null) {
                dateListener.fragment.mMeetInfo.setStartDate(dateListener.calendar.getTime());
            }
            // This moves the shared calendar itself. After this step it holds the end time, not
            // the start. Example: a start of 14:05 gives an end of 15:05.
            dateListener.calendar.add(Calendar.HOUR_OF_DAY, 1);
            dateListener.fragment.setMeetEndTimes(dateListener.calendar.getTimeInMillis());
            if (dateListener.fragment.mMeetInfo != null) {
                dateListener.fragment.mMeetInfo.setEndDate(dateListener.calendar.getTime());
            }
            // The repeat is only realigned when the start moves to another day. A change of time
            // within the same day keeps it.
            if (!CalendarUtils.isSameDay(dateListener.fragment.mMeetInfo.getStartDate().getTime(), dateBeforeChange))
                dateListener.fragment.refreshRepeat();
        }
    }

    /**
     * Works like StartDateListener but for the end. It holds the end calendar that was shown in
     * the end date picker.
     */
    static class EndDateListener implements DatePickerDialog.OnDateSetListener {
        final AbsSchedulerFragment fragment;
        final Calendar calendar;

        EndDateListener(AbsSchedulerFragment fragment, Calendar calendar) {
            this.fragment = fragment;
            this.calendar = calendar;
        }

        
        public void Ab(DatePickerDialog view, Calendar calendar) {
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(year, monthOfYear, dayOfMonth);
            TimePickerDialog dialog = TimePickerDialog.newInstance(
                    (TimePickerDialog.OnTimeSetListener) TimeSetProxy.create(new EndTimeListener(this)),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    false);

            dialog.enableSeconds(false);
            dialog.setTimeInterval(1, 5);
            Calendar current = Calendar.getInstance(fragment.timeZone.getTimeZone());
            current.setTimeInMillis(fragment.mMeetInfo.getStartDate().getTime());
            dialog.setAccentColor(ColorUtils2.resolveColor(fragment.getContext(), ColorRes.accent_color, 0));
            // When the end falls on the start's day, the earliest end time is the start time. On
            // any other day it is midnight.
            if(CalendarUtils.isSameDay(fragment.mMeetInfo.getStartDate().getTime(), calendar.getTimeInMillis())) {
                dialog.setMinTime(current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), current.get(Calendar.SECOND));
            } else {
                dialog.setMinTime(0, 0, 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dialog.setThemeDark(AndroidUtils.isDarkMode(fragment.getContext()));
            }
            AndroidUtils.showTimePicker(fragment, dialog, "Timepickerdialog");
        }
    }

    /**
     * Only the end changes here. The start and the repeat stay as they were.
     */
    static class EndTimeListener implements TimeSetProxy.TimeSetCallback2 {
        final EndDateListener dateListener;

        EndTimeListener(EndDateListener dateListener) {
            this.dateListener = dateListener;
        }

        @Override
        public void onTimeSet(int hour, int minute, int second) {
            dateListener.calendar.set(Calendar.HOUR_OF_DAY, hour);
            dateListener.calendar.set(Calendar.MINUTE, minute);
            dateListener.fragment.setMeetEndTimes(dateListener.calendar.getTimeInMillis());
            if (dateListener.fragment.mMeetInfo != null) {
                dateListener.fragment.mMeetInfo.setEndDate(dateListener.calendar.getTime());
            }
        }
    }

    /**
     * Picked contacts go to three places: the visible list, the interactor and the view model's
     * invitees. The limit is checked again even when no contacts came back.
     */
    private void onInviteContactsResult(ActivityResult result) {
        Log.d(TAG, "mInviteContactsLauncher result={}", result);
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        ArrayList<ContactItem> contacts = result.getData().getParcelableArrayListExtra("contacts");
        if (contacts != null) {
            participantList.addContacts(contacts);
            interactor.updateParticipants(contacts);
            viewModel.addInvitees(contacts);
        }
        updateParticipantLimit();
    }

    private void onRepeatEndResult(ActivityResult result) {
        Log.d(TAG, "mRepeatEndOptionLauncher result={}", result);
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }

        // The whole entity is replaced, but only the end text is redrawn because this screen
        // changes only the end.
        repeatEntity = (RepeatEntity) ParcelUtils.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));

        updateRepeatEndText();
    }

    private void onRepeatResult(ActivityResult result) {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }

        // Unlike the end screen, this redraws the whole repeat text, because the frequency may
        // have changed and the end row may need to be shown or hidden.
        repeatEntity = (RepeatEntity) ParcelUtils.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));

        updateRepeatText();

        // show the recurrent meeting warning dialog if the meeting is recurrent meeting
        if (!mMeetInfo.isWaitingRoomEnabled() && !mMeetInfo.isPasswordEnabled() && !mMeetInfo.isPrivateEnabled()) {
            // The warning applies only to a meeting with no security mode that is recurring and
            // has not yet been warned.
            if (isRecurrentMeeting() && !hasPoppedUpWaitingRoom) {
                showRecurrentWarning(requireContext());
            }
        }

    }

    /**
     * Called when the start day or the meeting zone changes. It passes the entity, the zone and
     * the start to DialogUtils.adjustRepeatToZone and then redraws. It does nothing before the
     * views exist.
     */
    final void refreshRepeat() {
        if (repeatView == null) {
            return;
        }
        if (repeatEntity != null && timeZone != null && mMeetInfo != null) {
            DialogUtils.adjustRepeatToZone(timeZone.getTimeZone(), mMeetInfo.getStartDate().getTime(), repeatEntity);
        }
        updateRepeatText();
    }

    /**
     * Rebuilds the binder from the wrapped "UserBinderVO" argument. Returns null when the fragment
     * has no arguments.
     */
    protected UserBinder getUserBinder() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
        return binderVO.toUserBinder();
    }

    private void onTimeZoneResult(ActivityResult result) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result);
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        // The old zone is captured before it is overwritten, because the comparison below needs
        // both zones.
        TimeZoneInfo oldTimeZoneInfo = timeZone;

        timeZone = (TimeZoneInfo) result.getData().getExtras().getSerializable("data");

        mMeetInfo.setTimeZone(timeZone.getZoneId());
        updateTimeZoneText();
        setMeetStartTimes(mMeetInfo.getStartDate().getTime());
        setMeetEndTimes(mMeetInfo.getEndDate().getTime());

        // The repeat is only realigned when the start's local wall-clock time differs between the
        // old and the new zone.
        if (!DateTimeUtils.isSameLocalTime(getHostActivity(), mMeetInfo.getStartDate().getTime(), TimeZone.getDefault(),
                oldTimeZoneInfo.getTimeZone(), timeZone.getTimeZone())) {
            refreshRepeat();
        }
    }

    private void onSecurityResult(ActivityResult result) {
        Log.d(TAG, "mSecurityLauncher result={}", result);
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        // Copied back so that a recommendation shown on the security screen also counts as shown
        // here.
        hasPoppedUpWaitingRoom = result.getData().getExtras().getBoolean("has_popped_up_waiting_room_recommended");
        // The flags come out mutually exclusive: each code turns on at most one mode and clears
        // the other two.
        int type =result.getData().getExtras().getInt("arg_security_type");
        if (type == 2){
            mMeetInfo.setPrivateEnabled(false);
            mMeetInfo.setPasswordEnabled(false);
            mMeetInfo.setWaitingRoomEnabled(true);
        } else if (type == 3) {
            mMeetInfo.setPasswordEnabled(true);
            mMeetInfo.setPrivateEnabled(false);
            mMeetInfo.setWaitingRoomEnabled(false);
        } else if (type == 4) {
            mMeetInfo.setPrivateEnabled(true);
            mMeetInfo.setPasswordEnabled(false);
            mMeetInfo.setWaitingRoomEnabled(false);
        } else {
            mMeetInfo.setPrivateEnabled(false);
            mMeetInfo.setPasswordEnabled(false);
            mMeetInfo.setWaitingRoomEnabled(false);
        }
        updateSecurityText(mMeetInfo);
    }

    private void onRemindResult(ActivityResult result) {
        Log.d(TAG, "mRemindLauncher result={}", result);
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }
        // The returned offset replaces the old one.
        long offset = result.getData().getExtras().getLong("remind_me_offset");
        mMeetInfo.setRemindOffset(offset);
        updateReminderText(mMeetInfo);
    }
}

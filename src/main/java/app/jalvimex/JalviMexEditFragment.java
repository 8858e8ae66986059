/*
 * Shows a scheduled meet loaded through the presenter, lets the user edit it, then sends the
 * changes or a delete request back through the presenter. The presenter calls onMeetInfoLoaded,
 * onContactsChanged and onSettingsLoaded to fill the views. meetInfo is built once from the loaded
 * UserBinder and is the working copy that the pickers, the sub-screens and collectMeetInfo all
 * write into. Sub-screens for repeat, repeat end, time zone, reminder, security and invitees
 * return through the ActivityResult launchers, whose callbacks update meetInfo or repeatEntity and
 * refresh the matching text. invitedUsers and selectedContacts track invitee additions and
 * removals, and saveType picks which permission checks, delete options and save call apply.
 */
package app.jalvimex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.calendar.ParticipantList;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.model.BinderMember;
import app.model.Item;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;

import app.config.ColorRes;
import app.config.ColorRes2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import core.SdkSettings;
import app.config.StringRes;
import app.config.FeatureFlags2;

import app.meet.SessionManager;

import app.dateformat.DateFormatter;
import app.util.DateTimeUtils;
import app.links.DialogUtils;
import app.links.JalviMexViewModel;

import app.contacts.ContactItem;
import app.pdfform.MeetInfo;

import calendar.TimeZoneInfo;

import app.core.AppContext;
import core.ICalFactory;

import app.util.BinderUtil;
import app.util.DeviceUtils;
import app.util.UserCapUtil;
import app.util.ViewModelFactory;

import app.config.FeatureFlags;

import color.ColorUtils2;

import dialog.AlertDialogBuilder;

import activityresult.StartForResultContract;

import mvp.MvpFragment;

import parcel.ParcelUtils;

import sdkconfig.SdkConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import options.ReminderFragment;
import zoom.ZoomAuth;

public class JalviMexEditFragment
    extends MvpFragment<MeetEditContract>
    implements View.OnClickListener, ParticipantList.Listener, JalviMexView
{
    private static final String TAG = "JalviMexEditFragment";
    /**
     * Holds the row with id remind_row; clicking it opens the reminder screen, and onViewCreated
     * hides it for anonymous users or when reminders are disabled.
     */
    protected View inviteLayout;
    /**
     * Holds the row with id security_row, which opens the security options screen.
     */
    protected View securityRow;
    protected TextView remindText;
    protected TextView securityValueText;
    private MenuItem doneMenuItem;
    private JalviMexViewModel inviteeViewModel;
    /**
     * A Room whose only value set here is the meet's object id, assigned in setMeetVO; its
     * recurrence id decides whether onDeleteMeet uses the recurring delete prompt.
     */
    protected Room meetSettings;
    /**
     * The meet being edited; onCreate builds it from the arguments' item and object ids, and
     * onMeetInfoLoaded replaces it with the fully loaded meet.
     */
    protected UserBinder meetVO;
    /**
     * Repeat settings behind the repeat rows; the ICal converter turns them into a rule string and
     * back, and the repeat sub-screens replace them with their results.
     */
    protected RepeatEntity repeatEntity = null;
    /**
     * Contacts added through the invite screen; they are dropped again when the participant is
     * removed or once onContactsChanged sees them as members, and they are sent with each save.
     */
    private List<ContactItem> invitedUsers = new ArrayList<>();
    /**
     * Existing members removed from the list on this screen, collected in onInviteeToggled;
     * re-inviting the same user in onInviteesSelected takes them back out.
     */
    private List<BinderMember> selectedContacts = new ArrayList<>();

    protected MaterialToolbar toolbar;
    private EditText nameEdit;
    private EditText agendaEdit;

    private RelativeLayout startTimeLayout;
    private TextView startTimeText;
    private RelativeLayout endTimeLayout;
    private TextView endTimeText;
    private RelativeLayout repeatLayout;
    private TextView repeatText;
    private RelativeLayout repeatEndLayout;
    private TextView repeatEndText;
    private Button saveButton;
    private SwitchCompat recordSwitch;
    private SwitchCompat autoRecordSwitch;
    private SwitchCompat muteOnEntrySwitch;
    private SwitchCompat waitingRoomSwitch;

    private SwitchCompat lockSwitch;
    /**
     * Holds the row with id time_zone_row, which opens the time zone picker; meetCodeText holds
     * that row's label.
     */
    private RelativeLayout securityLayout;
    private TextView meetCodeText;
    private TextView autoRecordText;

    protected LinearLayout inviteeContainer;
    protected ParticipantList inviteeList;
    /**
     * Working copy of the meet's fields; it is null until the first onMeetInfoLoaded, so the click
     * and save handlers check it first.
     */
    protected MeetInfo meetInfo;
    /**
     * Zone used to format every shown time and to build the date pickers' calendars;
     * onMeetInfoLoaded sets it before any time is formatted.
     */
    TimeZoneInfo timeZone = null;
    /**
     * End minus start in milliseconds; MeetTimeSetListener adds it to a new start so that moving
     * the start keeps the length. For example, 09:00 to 10:00 gives 3,600,000.
     */
    long meetDurationMillis = 0;
    /**
     * Set by showRepeatInvalidDialog and overwritten from the security screen's result, so the tip
     * on a repeat change appears once until that screen resets the flag.
     */
    private boolean hasShownWaitingRoomTip = false;
    /**
     * Comes from the RecurringMeetSaveType argument and is 10 when that is absent; 30 switches
     * permission checks to canEditFutureEvents, the delete dialog to the future-events option, and
     * saving to sendRecurringMeetUpdate.
     */
    private int saveType = 10;
    /**
     * The launchers are registered during construction, before the fragment starts, as
     * registerForActivityResult requires; each routes its result to one handler below.
     */
    private final ActivityResultLauncher<Intent> inviteLauncher = registerForActivityResult(
        new StartForResultContract(), this::onInviteContactsResult);
    private final ActivityResultLauncher<Intent> repeatEndLauncher = registerForActivityResult(
        new StartForResultContract(), this::onRepeatEndResult);
    private final ActivityResultLauncher<Intent> repeatLauncher = registerForActivityResult(
        new StartForResultContract(), this::onRepeatResult);
    private final ActivityResultLauncher<Intent> timeZoneLauncher = registerForActivityResult(
        new StartForResultContract(), this::onTimeZoneResult);
    private final ActivityResultLauncher<Intent> securityLauncher = registerForActivityResult(
        new StartForResultContract(), this::onSecurityResult);
    private final ActivityResultLauncher<Intent> remindLauncher = registerForActivityResult(
        new StartForResultContract(), this::onRemindResult);

    /**
     * True when the repeat entity converts to a non-empty rule and the start time is after the
     * epoch; false when no ICal factory is available.
     */
    private boolean isRepeatConfigured() {
        ICalFactory fac = AppContext.getInstance().getICalFactory();
        String repeat = fac != null ? fac.getConverter().toRule(repeatEntity) : null;
        long eventStartTime = meetInfo.getStartDate().getTime();
        return !TextUtils.isEmpty(repeat) && eventStartTime > 0;
    }

    /**
     * Passes the contacts list picked on the invite screen to onInviteesSelected; a cancelled
     * result leaves both lists untouched.
     */
    private void onInviteContactsResult(ActivityResult result) {
        Log.d(TAG, "mInviteContactsLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            onInviteesSelected(result.getData().getParcelableArrayListExtra("contacts"));
        }
    }

    /**
     * Reads the same remind_me_offset key that onClick sends to the reminder screen, stores it and
     * refreshes the label.
     */
    private void onRemindResult(ActivityResult result) {
        Log.d(TAG, "mRemindLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String argValue = "remind_me_offset";
            long offset = result.getData().getExtras().getLong(argValue);
            meetInfo.setRemindOffset(offset);
            updateRemindText(meetInfo);
        }
    }

    private void onNavigationClick(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Replaces the whole repeat entity, not only its end, with the one returned, then redraws only
     * the end text.
     */
    private void onRepeatEndResult(ActivityResult result) {
        Log.d(TAG, "mRepeatEndOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            repeatEntity = ParcelUtils.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            updateRepeatEndText();
        }
    }

    /**
     * After a new repeat choice, recommends a waiting room once when the meet now repeats and none
     * of passcode, approval or internal-only is set.
     */
    private void onRepeatResult(ActivityResult result) {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            repeatEntity = ParcelUtils.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            updateRepeatText();
            boolean isAnyWaitingRoomChecked = meetInfo.isPasscodeRequired() || meetInfo.isApprovalRequired() || meetInfo.isInternalOnly();
            if (!isAnyWaitingRoomChecked
                && isRepeatConfigured()
                && !hasShownWaitingRoomTip) {
                showRepeatInvalidDialog(requireContext());
            }
        }
    }

    /**
     * Applies the chosen zone to meetInfo, then re-renders the zone name and both times in the new
     * zone.
     */
    private void onTimeZoneResult(ActivityResult result) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            TimeZoneInfo oldTimeZone = timeZone;
            timeZone = (TimeZoneInfo) result.getData().getExtras().getSerializable("data");
            meetInfo.setTimeZoneId(timeZone.getId());
            setMeetCode(meetInfo.getTimeZoneName());
            setMeetStartTime(meetInfo.getStartDate().getTime());
            setMeetEndTime(meetInfo.getEndDate().getTime());
            // If the start's local date differs between the old and the new zone, the repeat start
            // is moved to match.
            if (!DateTimeUtils.isSameLocalDate(
                getActivity(),
                meetInfo.getStartDate().getTime(),
                TimeZone.getDefault(),
                oldTimeZone.getTimeZone(),
                timeZone.getTimeZone()
            )) {
                refreshRepeatAfterTimeChange();
            }
        }
    }

    /**
     * Decodes the returned security type into the three exclusive flags, the reverse of the
     * encoding in onClick: 2 is passcode, 3 is approval, 4 is internal-only, and any other value
     * clears all three.
     */
    private void onSecurityResult(ActivityResult result) {
        Log.d(TAG, "mSecurityLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Taken from the result so the tip state from that screen carries over to later repeat
            // changes.
            hasShownWaitingRoomTip = result.getData().getExtras().getBoolean("has_popped_up_waiting_room_recommended");
            int securityType = result.getData().getExtras().getInt("arg_security_type");
            if (securityType == 2) {
                meetInfo.setApprovalRequired(false);
                meetInfo.setInternalOnly(false);
                meetInfo.setPasscodeRequired(true);
            } else if (securityType == 3) {
                meetInfo.setApprovalRequired(true);
                meetInfo.setInternalOnly(false);
                meetInfo.setPasscodeRequired(false);
            } else if (securityType == 4) {
                meetInfo.setInternalOnly(true);
                meetInfo.setApprovalRequired(false);
                meetInfo.setPasscodeRequired(false);
            } else {
                meetInfo.setInternalOnly(false);
                meetInfo.setApprovalRequired(false);
                meetInfo.setPasscodeRequired(false);
            }
            updateSecurityText(meetInfo);
        }
    }

    /**
     * Runs for the button bound to delete_button. A meet that is in progress and not ended only
     * gets a toast; otherwise the delete confirmation flow starts.
     */
    private void onDoneClicked() {
        if (meetVO.isInProgress() && !meetVO.isEnded()) {
            showCannotDeleteMessage();
        } else {
            onDeleteMeet();
        }
    }

    private void onDoneButtonClick(View v) {
        saveMeet();
    }

    /**
     * Sending needs a presenter, meetInfo, edit permission and a start no earlier than the current
     * minute; each missing condition stops here with a log or an alert.
     */
    private void saveMeet() {
        ActivityNavigator.hideKeyboard(getActivity());
        if (presenter == null || meetInfo == null) {
            if (meetInfo == null) {
                Log.w(TAG, "save: invalid meet info");
            }
            return;
        }
        if (presenter.hasEditPermission()) {
            Date startDate = meetInfo.getStartDate();
            // Now with seconds and milliseconds cleared, so a start in the current minute still
            // passes. For example, at 10:15:42 the comparison uses 10:15:00, and a 10:15 start is
            // accepted.
            Calendar compareCal = Calendar.getInstance();
            compareCal.set(Calendar.SECOND, 0);
            compareCal.set(Calendar.MILLISECOND, 0);
            if (!startDate.before(compareCal.getTime())) {
                // The form values must be copied into meetInfo before hasUnsavedChanges compares
                // it.
                collectMeetInfo();
                // With nothing edited and no invitee added or removed, the screen closes without
                // calling the presenter.
                if (!hasUnsavedChanges() && invitedUsers.isEmpty() && selectedContacts.isEmpty()) {
                    closeScreen();
                } else {
                    Log.d(TAG, "save: mSelectSaveType={}", saveType);
                    // Any saveType other than 10 or 30 sends nothing and keeps the screen open.
                    if (saveType == 10) {
                        // Both non-recurring branches call updateNormalMeetInfo; only a recurring
                        // meet goes through updateMeetView with the save type.
                        if (meetVO.isRecurring()) {
                            updateRecurringMeetInfo();
                        } else if (!TextUtils.isEmpty(meetSettings.getRecurrenceId())) {
                            updateNormalMeetInfo();
                        } else {
                            updateNormalMeetInfo();
                        }
                    } else if (saveType == 30) {
                        sendRecurringMeetUpdate();
                    }
                }
            } else {
                Log.w(TAG, "Schedule meet start date is before now.");
                // The dialog cannot be cancelled, so the user must tap OK and then pick a later
                // start.
                AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
                builder.setTitle(StringRes.schedule_time_invalid_title)
                    .setMessage(StringRes.schedule_time_invalid_message)
                    .setNegativeButton(
                        StringRes.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                    ).setCancelable(false);
                builder.show();
            }
        } else {
            // Without edit permission, only an alert naming the owner is shown.
            MXAlertDialog.showAlert(
                getActivity(),
                getString(
                    StringRes.no_edit_permission_message,
                    presenter.getOwnerName()),
                null
            );
        }
    }

    /**
     * The presenter compares the working meetInfo against the meet it loaded.
     */
    protected boolean hasUnsavedChanges() {
        return presenter.isMeetInfoChanged(meetInfo);
    }

    /**
     * This value is sent with the invite intent as session_users_limitation_enabled.
     */
    public boolean isSessionLimitEnabled() {
        return true;
    }

    @Override
    public void closeScreen() {
        ActivityNavigator.closeActivity(getActivity());
    }

    public void showCannotDeleteMessage() {
        ActivityNavigator.showToast(getActivity(), getString(StringRes.cannot_delete_meet));
    }

    /**
     * Also resets meetSettings to a new Room that carries only the object id, and hands the meet
     * to the invitee list.
     */
    private void setMeetVO(UserBinder vo) {
        meetVO = vo;
        meetSettings = new Room();
        meetSettings.setObjectId(meetVO.getBinderObjectId());
        inviteeList.setUser(meetVO);
    }

    private void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }

    /**
     * Formats in the meet's zone, so timeZone must be set first; does nothing before the view
     * exists.
     */
    final void setMeetEndTime(long time) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            String timeString = DateTimeUtils.formatDateTime(getActivity(), time, TimeZone.getDefault(), timeZone.getTimeZone());
            endTimeText.setText(timeString);
        }
    }

    private void setMeetName(String name) {
        Log.i(TAG, "setMeetName");
        if (nameEdit != null) {
            nameEdit.setText(name);
        }
    }

    /**
     * Same formatting as setMeetEndTime, applied to the start row.
     */
    final void setMeetStartTime(long time) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            String timeString = DateTimeUtils.formatDateTime(getActivity(), time, TimeZone.getDefault(), timeZone.getTimeZone());
            startTimeText.setText(timeString);
        }
    }

    /**
     * Every editable control follows one flag: edit permission from the presenter, treated as
     * granted when there is no presenter, combined with the meet's edit right for the current
     * saveType.
     */
    private void updateFieldsEnabled(UserBinder userBinder) {
        boolean hasPermission = presenter != null ? presenter.hasEditPermission() : true;
        boolean canEdit;
        if (saveType == 30) {
            canEdit = hasPermission && BinderUtil.canEditFutureEvents(userBinder);
        } else {
            canEdit = hasPermission && BinderUtil.canEditMeet(userBinder);
        }

        if (nameEdit != null) {
            nameEdit.setEnabled(canEdit);
        }
        if (agendaEdit != null) {
            agendaEdit.setEnabled(canEdit);
        }
        if (startTimeLayout != null) {
            startTimeLayout.setEnabled(canEdit);
        }
        if (endTimeLayout != null) {
            endTimeLayout.setEnabled(canEdit);
        }
        if (repeatLayout != null) {
            repeatLayout.setEnabled(canEdit);
        }

        if (inviteLayout != null) {
            inviteLayout.setEnabled(canEdit);
        }

        if (repeatEndLayout != null) {
            repeatEndLayout.setEnabled(canEdit);
        }
        if (recordSwitch != null) {
            recordSwitch.setEnabled(canEdit);
        }
        if (autoRecordSwitch != null) {
            // Auto record stays disabled while the presenter reports it always on, because
            // onViewCreated then forces the switch checked.
            boolean autoRecordEnabled = canEdit && presenter.isAutoRecordEnabled() == false;
            autoRecordSwitch.setEnabled(autoRecordEnabled);
        }

        if (muteOnEntrySwitch != null) {
            muteOnEntrySwitch.setEnabled(canEdit);
        }
        if (waitingRoomSwitch != null) {
            waitingRoomSwitch.setEnabled(canEdit);
        }

        if (lockSwitch != null) {
            lockSwitch.setEnabled(canEdit);
        }
        // The delete_button is hidden rather than disabled when the meet cannot be deleted, or for
        // saveType 30 when future events cannot be edited; permission alone only toggles whether
        // it is enabled.
        if (saveType == 30) {
            if (BinderUtil.canEditFutureEvents(userBinder)) {
                if (saveButton != null) {
                    saveButton.setEnabled(hasPermission);
                }
            } else {
                if (saveButton != null) {
                    saveButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (BinderUtil.canDeleteMeet(userBinder)) {
                if (saveButton != null) {
                    saveButton.setEnabled(hasPermission);
                }
            } else {
                if (saveButton != null) {
                    saveButton.setVisibility(View.GONE);
                }
            }
        }
        // securityLayout is the time zone row and securityRow is the security row; both follow the
        // edit flag.
        if (this.securityLayout != null) {
            this.securityLayout.setEnabled(canEdit);
        }
        if (this.securityRow != null) {
            this.securityRow.setEnabled(canEdit);
        }
    }

    /**
     * Recurring delete prompt. The option text names all events for saveType 10 and future events
     * for 30, and any other value sets no option. Its tag routes Continue to
     * presenter.deleteRecurringMeet in onPositiveButtonClick.
     */
    private void showDeleteRecurringConfirm() {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getActivity());
        builder.setTitle(AppContext.getString(StringRes.delete_recurring_meet_title));
        builder.setListener(this);
        if (saveType == 10) {
            builder.setOptionText(StringRes.delete_all_events);
        } else if (saveType == 30) {
            builder.setOptionText(StringRes.delete_future_events);
        }
        builder.setPositiveButton(StringRes.btn_continue, this);
        builder.setNegativeButton(StringRes.cancel, this);
        builder.setCancelable(true);
        super.showDialogFragment(builder.build(), "delete_recurring_meet_confirm_dlg");
    }

    /**
     * Plain delete prompt; its tag routes the destructive button to deleteNormalMeet.
     */
    private void showDeleteConfirm() {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getActivity());
        builder.setMessage(AppContext.getString(StringRes.delete_meet_confirm_message));
        builder.setDestructiveButton(StringRes.delete, this, AppContext.getColor(ColorRes2.destructive));
        builder.setNegativeButton(StringRes.cancel, this);
        super.showDialogFragment(builder.build(), "delete_confirm_dlg");
    }

    /**
     * Marks the tip as shown as soon as it is displayed, so onRepeatResult does not show it again
     * until the security screen resets the flag.
     */
    private void showRepeatInvalidDialog(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(StringRes.waiting_room_recommended_title)
            .setMessage(StringRes.waiting_room_recommended_message)
            .setPositiveButton(StringRes.btn_ok, null);
        builder.show();
        hasShownWaitingRoomTip = true;
    }

    /**
     * Shows the close icon and a visible Save item when editing is allowed, and the back icon with
     * Save hidden otherwise. This check uses canUpdateMeet, while updateFieldsEnabled uses
     * canEditMeet.
     */
    private void updateToolbarState() {
        boolean hasPermission = presenter != null ? presenter.hasEditPermission() : true;
        boolean canEdit = saveType == 30
            ? hasPermission && BinderUtil.canEditFutureEvents(meetVO)
            : hasPermission && BinderUtil.canUpdateMeet(meetVO);

        if (canEdit) {
            if (toolbar != null) {
                toolbar.setNavigationIcon(ResourceIds.ic_close);
            }
            if (doneMenuItem != null) {
                doneMenuItem.setVisible(true);
            }
        } else {
            if (toolbar != null) {
                toolbar.setNavigationIcon(ResourceIds.ic_back);
            }
            if (doneMenuItem != null) {
                doneMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Checks the invitee count against the session user limit before sending; the count is one
     * less than the view model's member count, so 6 members give 5. If the limit is exceeded,
     * nothing is sent.
     */
    private void sendRecurringMeetUpdate() {
        int inviteesCount = inviteeViewModel.getMemberCount() - 1;
        if (UserCapUtil.checkSessionUsersExceeded(true, inviteesCount)) {
            return;
        }

        if (presenter != null && meetInfo != null && inviteeList != null) {
            presenter.updateMeetRepeat(meetInfo, invitedUsers, selectedContacts);
        }
    }

    /**
     * Same limit check as sendRecurringMeetUpdate, then passes saveType along with the invitee
     * additions and removals.
     */
    private void updateRecurringMeetInfo() {
        int inviteesCount = inviteeViewModel.getMemberCount() - 1;
        if (UserCapUtil.checkSessionUsersExceeded(true, inviteesCount)) {
            return;
        }

        if (presenter != null && meetInfo != null && inviteeList != null) {
            presenter.updateMeetView(meetInfo, invitedUsers, selectedContacts, saveType);
        }
    }

    /**
     * Same limit check, then sends the invitee list's current contacts along with the additions
     * and removals.
     */
    protected void updateNormalMeetInfo() {
        int inviteesCount = inviteeViewModel.getMemberCount() - 1;
        Log.d(TAG, "updateNormalMeetInfo: inviteesCount={}", inviteesCount);
        if (UserCapUtil.checkSessionUsersExceeded(true, inviteesCount)) {
            return;
        }

        if (presenter != null && meetInfo != null && inviteeList != null) {
            presenter.updateMeetDetails(meetInfo, inviteeList.getContacts(), invitedUsers, selectedContacts);
        }
    }

    /**
     * End type 4 reads as never; any other type formats the entity's end date in the meet's zone.
     */
    private void updateRepeatEndText() {
        if (repeatEntity == null || repeatEndText == null) {
            return;
        }

        if (repeatEntity.getEndType() == 4) {
            repeatEndText.setText(getString(StringRes.never));
        } else {
            String dateText = DateTimeUtils.formatDate(
                getActivity(),
                repeatEntity.getEndDate().getTime(),
                TimeZone.getDefault(),
                timeZone.getTimeZone()
            );
            repeatEndText.setText(dateText);
        }
    }

    /**
     * For saveType 10, a recurring meet or one with a series id hides both repeat rows. Otherwise,
     * frequency type 0 reads as never and hides the end row, and any other frequency shows its
     * description and the end.
     */
    private void updateRepeatText() {
        if (repeatText == null) {
            return;
        }

        if (saveType == 10
            && (meetVO.isRecurring() || !TextUtils.isEmpty(meetVO.getSeriesId()))) {
            if (repeatLayout != null) {
                repeatLayout.setVisibility(View.GONE);
            }
            if (repeatEndLayout != null) {
                repeatEndLayout.setVisibility(View.GONE);
            }
            return;
        }

        if (repeatEntity != null) {
            String label;
            if (repeatEntity.getFreqType() == 0) {
                label = getString(StringRes.never);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.GONE);
                }
            } else {
                label = BinderUtil.getRepeatDescription(repeatEntity);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.VISIBLE);
                }
                updateRepeatEndText();
            }
            repeatText.setText(label);
        }
    }

    /**
     * Moves the repeat entity's start to the new start time in the meet's zone, then redraws the
     * repeat rows; does nothing before the views exist.
     */
    final void refreshRepeatAfterTimeChange() {
        if (repeatText == null) {
            return;
        }
        if (repeatEntity != null && timeZone != null && meetInfo != null) {
            DialogUtils.updateRepeatStart(timeZone.getTimeZone(), meetInfo.getStartDate().getTime(), repeatEntity);
        }
        updateRepeatText();
    }

    protected void deleteNormalMeet() {
        Log.d(TAG, "deleteNormalMeet: ");
        if (presenter != null) {
            presenter.deleteMeet();
        }
    }

    /**
     * Opens on the current end date and cannot go before the start date; MeetEndDateSetListener
     * then opens the time picker on the same calendar.
     */
    public void showEndDatePicker() {
        Calendar calendar = Calendar.getInstance(timeZone.getTimeZone());
        calendar.setTime(meetInfo.getEndDate());

        DatePickerDialog dialog = DatePickerDialog.newInstance(
            new MeetEndDateSetListener(this, calendar),
            calendar
        );
        Calendar minDate = Calendar.getInstance(timeZone.getTimeZone());
        minDate.setTimeInMillis(meetInfo.getStartDate().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        dialog.setMinDate(minDate);
        dialog.setAccentColor(ColorUtils2.getColor(getContext(), ColorRes.theme_accent, 0));
        AndroidUtils.showDatePicker(
            this,
            dialog,
            "Datepickerdialog"
        );
    }

    /**
     * Returns null when the fragment has no arguments.
     */
    protected ZoomAuth.ZoomClientToken getClientToken() {
        if (super.getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("client_token");
    }

    /**
     * Stops when the invitee count has already reached the session limit. The invite screen
     * receives the current participants plus the removed members converted back to contact items,
     * and its result returns to onInviteesSelected.
     */
    @Override
    public void onInviteClick(View view) {
        int inviteesCount = inviteeViewModel.getMemberCount() - 1;
        if (UserCapUtil.checkSessionUsersAtLimit(true, inviteesCount)) {
            return;
        }

        List<ContactItem> contacts = new ArrayList<>();
        contacts.addAll(inviteeList.getContacts());
        contacts.addAll(presenter.toContactItems(selectedContacts));

        Intent intent = com.belrazo.mepsdk.invitation.InviteActivity.createIntent(
            getActivity(),
            contacts,
            true,
            presenter.getBinderId(),
            22
        );
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(inviteeViewModel.getInitialMembers()));
        intent.putExtra("session_users_limitation_enabled", isSessionLimitEnabled());
        inviteLauncher.launch(intent);
    }

    /**
     * Dispatches by dialog tag, which must match the tags used in showDeleteConfirm and
     * showDeleteRecurringConfirm.
     */
    @Override
    public void onPositiveButtonClick(DialogFragmentBase dialog) {
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        if ("delete_confirm_dlg".equals(tag)) {
            deleteNormalMeet();
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteRecurringMeet(saveType);
            }
        }
    }

    public void setAutoRecordChecked(boolean checked) {
        if (autoRecordSwitch != null) {
            autoRecordSwitch.setChecked(checked);
        }
    }

    /**
     * Merges contacts from the invite screen. A user matching a removed member gets that member
     * back and leaves selectedContacts, which cancels the removal; every other contact joins
     * invitedUsers. For example, removing user A and then inviting A and B leaves selectedContacts
     * empty and adds only B.
     */
    public void onInviteesSelected(List<ContactItem> selected) {
        if (selected != null && !selected.isEmpty()) {
            List<ContactItem> toAdd = new ArrayList<>();
            List<BinderMember> toRemove = new ArrayList<>();

            for (ContactItem contact : selected) {
                Object contactData = contact.getData();
                boolean isExisting = false;

                for (BinderMember selectedContact : selectedContacts) {
                    if (contactData instanceof User
                        && TextUtils.equals(selectedContact.getUserId(), ((User) contactData).getUserId())) {
                        contact.setMember(selectedContact);
                        toRemove.add(selectedContact);
                        isExisting = true;
                        break;
                    }
                }

                if (!isExisting) {
                    toAdd.add(contact);
                }
            }

            selectedContacts.removeAll(toRemove);
            invitedUsers.addAll(toAdd);

            // The presenter learns of the new invitees only when the list reports that it accepted
            // them.
            if (inviteeList != null && inviteeList.addContacts(selected, meetVO.canInviteExternal())) {
                presenter.setInvitees(selected);
            }

            // The view model gets every selected contact, restored members included, which keeps
            // its member count current for the limit checks.
            inviteeViewModel.addContacts(selected);
            inviteeViewModel.refresh(null);
        }
    }

    /**
     * Copies the form into meetInfo; an empty name becomes the default name built from the current
     * user's display name.
     */
    protected void collectMeetInfo() {
        if (meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            name = AppContext.formatString(StringRes.default_meet_name, SessionManager.getInstance().getCurrentUser().getDisplayName());
        }

        meetInfo.setName(name);
        meetInfo.setAgenda(agendaEdit.getText().toString());
        ICalFactory icalFac = AppContext.getInstance().getICalFactory();
        if (icalFac != null) {
            String repeat = icalFac.getConverter().toRule(repeatEntity);
            meetInfo.setRepeatRule(repeat);
        }

        meetInfo.setRecordingEnabled(recordSwitch != null && recordSwitch.isChecked());
        meetInfo.setAutoRecord(autoRecordSwitch != null && autoRecordSwitch.isChecked());

        // Mute on entry and waiting room are stored as false whenever the org disables meet
        // options, matching the rows hidden in onViewCreated.
        boolean muteOnEntryChecked = SdkConfig.getInstance().getOrgConfig().isMeetOptionsEnabled()
            && (muteOnEntrySwitch != null && muteOnEntrySwitch.isChecked());
        meetInfo.setMuteOnEntry(muteOnEntryChecked);
        boolean waitingRoomChecked = SdkConfig.getInstance().getOrgConfig().isMeetOptionsEnabled()
            && (waitingRoomSwitch != null && waitingRoomSwitch.isChecked());
        meetInfo.setWaitingRoomEnabled(waitingRoomChecked);

        meetInfo.setLocked(lockSwitch.isChecked());
    }

    /**
     * Renders the offset through DateFormatter; a null meet leaves the label as it is.
     */
    protected void updateRemindText(MeetInfo curMeetInfo) {
        if (curMeetInfo == null) {
            return;
        }

        long remindOffset = curMeetInfo.getRemindOffset();
        String remindAt = DateFormatter.formatRemindOffset(getResources(), remindOffset);
        remindText.setText(remindAt);
    }

    /**
     * Parses the meet's repeat rule into repeatEntity; without an ICal factory, repeatEntity keeps
     * its current value.
     */
    protected void loadRepeatFromMeet(UserBinder userBinder) {
        if (userBinder == null) {
            return;
        }

        ICalFactory icalFac = AppContext.getInstance().getICalFactory();
        if (icalFac != null) {
            repeatEntity = icalFac.getConverter().fromRule(userBinder.getRepeatRule());
            updateRepeatText();
        }
    }

    /**
     * An enforced internal-only or approval policy overrides the meet's own flags. Otherwise
     * passcode, then approval, then internal-only decides the label, and a null meet leaves the
     * label unchanged.
     */
    protected void updateSecurityText(MeetInfo info) {
        if (SdkConfig.getInstance().getUserConfig().getPolicy().isInternalOnlyEnforced()) {
            securityValueText.setText(getResources().getString(StringRes.security_internal_only));
        } else if (SdkConfig.getInstance().getUserConfig().getPolicy().isApprovalEnforced()) {
            securityValueText.setText(getResources().getString(StringRes.security_approval_required));
        } else if (info != null) {
            if (info.isPasscodeRequired()) {
                securityValueText.setText(StringRes.security_passcode);
            } else if (info.isApprovalRequired()) {
                securityValueText.setText(getResources().getString(StringRes.security_approval_required));
            } else if (info.isInternalOnly()) {
                securityValueText.setText(getResources().getString(StringRes.security_internal_only));
            } else {
                securityValueText.setText(getResources().getString(StringRes.security_none));
            }
        }
    }

    /**
     * Shows the tip text as a toast whose width is the screen width less 48 dp; for example, if 48
     * dp is 144 pixels, a 1080-pixel screen gives 936.
     */
    @Override
    public void showWaitingRoomTip(boolean enabled) {
        View content = LayoutInflater.from(getActivity()).inflate(LayoutRes.layout_meet_tip, null);
        TextView tipText = content.findViewById(IdRes.tip_text);
        ViewGroup.LayoutParams params = tipText.getLayoutParams();
        int screenWidth = (int) ActivityNavigator.getScreenSize(getActivity()).width;
        int margin = ActivityNavigator.dpToPx(getActivity(), 48f);
        params.width = screenWidth - margin;
        if (enabled) {
            tipText.setText(getString(StringRes.tip_enabled));
        } else {
            tipText.setText(getString(StringRes.tip_disabled));
        }
        ActivityNavigator.showCustomToast(getActivity(), content);
    }

    /**
     * A recurring meet that has not ended, or a meet with a recurrence id in meetSettings, gets
     * the recurring prompt; every other meet gets the plain one.
     */
    public void onDeleteMeet() {
        if (meetVO != null && meetVO.isRecurring() && !meetVO.isEnded()) {
            showDeleteRecurringConfirm();
        } else {
            if (!TextUtils.isEmpty(meetSettings.getRecurrenceId())) {
                showDeleteRecurringConfirm();
            } else {
                showDeleteConfirm();
            }
        }
    }

    @Override
    public void onParticipantsChanged(List<ContactItem> list) {
        if (inviteeList != null) {
            inviteeList.refresh();
        }
    }

    /**
     * Opens on the start rounded up by DateFormatter.roundToNextSlot and cannot go before today in
     * the meet's zone; MeetDateSetListener continues with the time.
     */
    public void showStartDatePicker() {
        Calendar calendar = Calendar.getInstance(timeZone.getTimeZone());
        Calendar curDate = Calendar.getInstance(timeZone.getTimeZone());
        curDate.setTime(DateFormatter.roundToNextSlot(meetInfo.getStartDate()));
        DatePickerDialog dialog = DatePickerDialog.newInstance(
            new MeetDateSetListener(this, curDate),
            curDate
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        dialog.setMinDate(calendar);
        dialog.setAccentColor(
            ColorUtils2.getColor(
                getContext(),
                ColorRes.theme_accent,
                0
            )
        );

        AndroidUtils.showDatePicker(
            this,
            dialog,
            "Datepickerdialog"
        );
    }

    @Override
    public void showErrorDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setMessage(StringRes.generic_error)
            .setPositiveButton(StringRes.btn_ok, null);
        builder.show();
    }

    /**
     * Builds a minimal meet from the arguments' item and object ids, and creates the presenter and
     * invitee list before the view exists. Without arguments, meetVO stays null and saveType stays
     * 10.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {
            UserBinderVO vo = ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            meetVO = new UserBinder();
            meetVO.setItemId(vo.getItemId());
            meetVO.setObjectId(vo.getObjectId());
            saveType = getArguments().getInt("RecurringMeetSaveType", 10);
        }

        inviteeList = new ParticipantList(getActivity(), meetVO, 2, this);
        inviteeList.setLimit(saveType);
        presenter = new JalviMexEditPresenter();
        presenter.initialize(meetVO);
        presenter.setMeetStatus(saveType);
        // Scoped to the activity, so fragments of the same activity get the same invitee view
        // model.
        inviteeViewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getOrCreate(AppContext.getInstance().getApplication()))
            .get(JalviMexViewModel.class);
    }

    private void setMeetCode(String meetCode) {
        if (meetCode != null) {
            meetCodeText.setText(meetCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_meet_flow_edit, container, false);
    }

    /**
     * Binds every view and listener, then hands this view to presenter.onMeetInfoChanged as the
     * last step, after every field is assigned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        doneMenuItem = toolbar.getMenu().findItem(IdRes.menu_done);
        Button doneButton = doneMenuItem.getActionView().findViewById(IdRes.action_button);
        doneButton.setText(StringRes.save);
        doneButton.setOnClickListener(this::onDoneButtonClick);

        nameEdit = view.findViewById(IdRes.meet_name);
        agendaEdit = view.findViewById(IdRes.meet_agenda);
        startTimeLayout = view.findViewById(IdRes.start_time_row);
        startTimeLayout.setOnClickListener(this);
        startTimeText = view.findViewById(IdRes.start_time_text);
        endTimeLayout = view.findViewById(IdRes.end_time_row);
        endTimeLayout.setOnClickListener(this);
        endTimeText = view.findViewById(IdRes.end_time_text);
        repeatLayout = view.findViewById(IdRes.repeat_row);
        repeatLayout.setOnClickListener(this);
        repeatText = view.findViewById(IdRes.repeat_text);
        repeatEndLayout = view.findViewById(IdRes.repeat_end_row);
        repeatEndLayout.setOnClickListener(this);
        repeatEndText = view.findViewById(IdRes.repeat_end_text);
        // The delete_button is held as saveButton, and its clicks reach onDoneClicked through
        // onClick.
        saveButton = view.findViewById(IdRes.delete_button);
        saveButton.setOnClickListener(this);
        recordSwitch = view.findViewById(IdRes.record_switch);
        autoRecordText = view.findViewById(IdRes.auto_record_text);
        autoRecordSwitch = view.findViewById(IdRes.auto_record_switch);
        // The recording row shows only when the presenter reports the meet as recurring.
        view.findViewById(IdRes.recording_row).setVisibility(presenter.isMeetRecurring() ? View.VISIBLE : View.GONE);
        Log.d(TAG, "JalviMexEditFragment isAutoRecordMeetEnable = {}", presenter.isAutoRecordEnabled());
        // When auto record is always on, the switch and its label are locked, with the switch
        // checked.
        if (presenter.isAutoRecordEnabled()) {
            autoRecordText.setText(getString(StringRes.auto_record_always_on));
            autoRecordText.setEnabled(false);
            autoRecordSwitch.setEnabled(false);
            autoRecordSwitch.setChecked(true);
        } else {
            autoRecordSwitch.setChecked(false);
            autoRecordSwitch.setEnabled(true);
            autoRecordText.setEnabled(true);
            autoRecordText.setText(getString(StringRes.auto_record));
        }

        lockSwitch = view.findViewById(IdRes.lock_switch);

        muteOnEntrySwitch = view.findViewById(IdRes.mute_switch);
        view.findViewById(IdRes.mute_row).setVisibility(
            SdkConfig.getInstance().getOrgConfig().isMeetOptionsEnabled() ? View.VISIBLE : View.GONE);
        waitingRoomSwitch = view.findViewById(IdRes.waiting_room_switch);
        view.findViewById(IdRes.waiting_room_row).setVisibility(
            SdkConfig.getInstance().getOrgConfig().isMeetOptionsEnabled() ? View.VISIBLE : View.GONE);
        inviteeContainer = view.findViewById(IdRes.invitee_container);
        inviteeList.setContainer(inviteeContainer);
        inviteeList.setParticipants(null, true);
        // securityLayout and meetCodeText are the time zone row and its label.
        securityLayout = view.findViewById(IdRes.time_zone_row);
        securityLayout.setOnClickListener(this);
        meetCodeText = view.findViewById(IdRes.time_zone_text);
        inviteLayout = view.findViewById(IdRes.remind_row);
        inviteLayout.setOnClickListener(this);
        remindText = view.findViewById(IdRes.remind_text);
        securityRow = view.findViewById(IdRes.security_row);
        securityRow.setOnClickListener(this);
        securityValueText = view.findViewById(IdRes.security_text);
        if (SessionManager.getInstance().getCurrentUser().isAnonymous() || SdkSettings.isRemindDisabled()) {
            if (inviteLayout != null) {
                inviteLayout.setVisibility(View.GONE);
            }
        }
        if (presenter != null) {
            presenter.onMeetInfoChanged(this);
        }
    }

    /**
     * Handles removal of a participant. The view model drops it, and an Item contact becomes a
     * BinderMember that either cancels a pending invite or joins selectedContacts. Returning right
     * after removing from invitedUsers ends the loop before the iterator is used again, which
     * avoids a ConcurrentModificationException.
     */
    @Override
    public void onInviteeToggled(ContactItem contact) {
        if (contact == null) {
            return;
        }

        inviteeViewModel.removeContact(contact);
        inviteeViewModel.refresh(null);
        Object contactData = contact.getData();
        if (contactData instanceof Item) {
            BinderMember member = new BinderMember();
            member.setObjectId(((Item) contactData).getObjectId());
            member.setItemId(((Item) contactData).getId());

            for (ContactItem invitedUser : invitedUsers) {
                Object invitedData = invitedUser.getData();
                if (invitedData instanceof User) {
                    User user = (User) invitedData;
                    if (user.getId().equals(member.getId()) && user.getObjectId().equals(member.getObjectId())) {
                        invitedUsers.remove(invitedUser);
                        return;
                    }
                }
            }
            selectedContacts.add(member);
        }
    }

    /**
     * Rebuilds the participant list from the loaded members minus the removed ones, plus pending
     * invitees that are not yet among the members.
     */
    @Override
    public void onContactsChanged(List<BinderMember> members) {
        if (inviteeList == null || members == null || meetVO == null) {
            return;
        }

        List<ContactItem> contacts = new ArrayList<>();
        for (BinderMember member : members) {
            if (!selectedContacts.contains(member)) {
                contacts.add(new ContactItem(member));
            }

            for (Iterator<ContactItem> iterator = invitedUsers.iterator(); iterator.hasNext(); ) {
                ContactItem invitedUser = iterator.next();

                // && binds tighter than ||, so email invitees match on email and the others on
                // user id. The first match is removed, so an invite that is already a member is
                // not listed twice.
                if (member.isEmailInvitee()
                    && TextUtils.equals(invitedUser.getKey(), member.getEmail())
                    || !member.isEmailInvitee()
                    && TextUtils.equals(invitedUser.getKey(), member.getUserId())) {
                    iterator.remove();
                    break;
                }
            }
        }

        if (invitedUsers != null && !invitedUsers.isEmpty()) {
            contacts.addAll(invitedUsers);
        }

        boolean hasPermission = presenter != null ? presenter.hasEditPermission() : true;
        // Participants can be removed only with edit permission plus the invitee edit right, or
        // the future-event edit right for saveType 30.
        boolean showDelete = saveType == 30
            ? hasPermission && BinderUtil.canEditFutureEvents(meetVO)
            : hasPermission && BinderUtil.canEditInvitees(meetVO);

        if (inviteeContainer != null) {
            // With no members and no right to remove, the whole invitee area is hidden.
            if (members.isEmpty() && !showDelete) {
                inviteeContainer.setVisibility(View.GONE);
            } else {
                inviteeContainer.setVisibility(View.VISIBLE);
                inviteeList.setParticipants(contacts, showDelete);
                presenter.setInvitees(inviteeList.getContacts());
            }
        }

        // The view model is always resynced with the presenter's members, even when the container
        // is hidden.
        inviteeViewModel.setMembers(presenter.getMembers(), null);
        inviteeViewModel.refresh(null);
    }

    /**
     * Sets the mute, waiting room and lock switches from the loaded settings; null settings change
     * nothing.
     */
    @Override
    public void onSettingsLoaded(Room settings) {
        if (settings != null) {
            if (muteOnEntrySwitch != null) {
                muteOnEntrySwitch.setChecked(settings.isMuteOnEntry());
            }
            if (waitingRoomSwitch != null) {
                waitingRoomSwitch.setChecked(settings.isWaitingRoomEnabled());
            }
            if (lockSwitch != null) {
                lockSwitch.setChecked(settings.isLocked());
            }
        }
    }

    /**
     * Fills the screen from the loaded meet. meetInfo is built only when it is null, so a later
     * load keeps the user's edits and only redraws them.
     */
    @Override
    public void onMeetInfoLoaded(UserBinder userVO, boolean autoRecord) {
        if (userVO == null) {
            return;
        }

        setMeetVO(userVO);
        updateToolbarState();
        if (meetInfo == null) {
            meetInfo = new MeetInfo();
            long startTime = userVO.getScheduledStartTime();
            meetInfo.setStartDate(new Date(startTime));
            long endTime = userVO.getScheduledEndTime();
            meetInfo.setEndDate(new Date(endTime));
            meetDurationMillis = endTime - startTime;
            meetInfo.setName(userVO.getTopic());
            meetInfo.setAgenda(userVO.getAgenda());
            meetInfo.setRepeatRule(userVO.getRepeatRule());
            // A set zone that cannot be converted to an id falls back to the device default, as
            // does an unset zone.
            if (userVO.getMeetSettings().isTimeZoneSet()) {
                String timezone = DateTimeUtils.toTimeZoneId(userVO.getTimeZone());
                if (TextUtils.isEmpty(timezone)) {
                    timezone = DateTimeUtils.getDefaultTimeZoneId();
                }
                meetInfo.setTimeZoneId(timezone);
            } else {
                meetInfo.setTimeZoneId(DateTimeUtils.getDefaultTimeZoneId());
            }
            meetInfo.setRemindOffset(userVO.getRemindOffset());
            meetInfo.setInternalOnly(userVO.isInternalOnly());
            meetInfo.setApprovalRequired(userVO.isApprovalRequired());
            meetInfo.setPasscodeRequired(userVO.isPasscodeRequired());
        }

        // Must run before the time setters below, which format with timeZone.
        timeZone = DateTimeUtils.getTimeZoneInfo(meetInfo.getTimeZoneId());
        setMeetName(meetInfo.getName());
        setMeetAgenda(meetInfo.getAgenda());
        setMeetStartTime(meetInfo.getStartDate().getTime());
        setMeetEndTime(meetInfo.getEndDate().getTime());
        // Repeat is loaded only when the meet_repeat feature flag is on; without it, repeatEntity
        // stays null.
        if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.meet_repeat)) {
            loadRepeatFromMeet(userVO);
        }
        setAutoRecordChecked(autoRecord);
        updateRemindText(meetInfo);
        updateSecurityText(meetInfo);
        setMeetCode(meetInfo.getTimeZoneName());
        updateFieldsEnabled(userVO);
    }

    /**
     * Routes row clicks by view id; every branch reads meetInfo, hence the null guard.
     */
    @Override
    public void onClick(View v) {
        if (meetInfo == null) {
            Log.e(TAG, "mMeetInfo is null");
            return;
        }

        int id = v.getId();
        if (IdRes.start_time_row == id) {
            showStartDatePicker();
        } else if (IdRes.end_time_row == id) {
            showEndDatePicker();
        } else if (IdRes.repeat_row == id) {
            Bundle args = new Bundle();
            // The repeat screens get the current entity, the start time and the zone, and return a
            // full RepeatEntity to onRepeatResult or onRepeatEndResult.
            args.putParcelable("RepeatEntity", ParcelUtils.wrap(repeatEntity));
            args.putLong("startTime", meetInfo.getStartDate().getTime());
            args.putSerializable("extra_timezone", timeZone.getTimeZone());
            ActivityNavigator.launchFragment(
                getActivity(),
                repeatLauncher,
                BinderNavigator.getContainerClass(8),
                repeat.RepeatOptionFragment.class.getName(),
                args
            );
        } else if (IdRes.repeat_end_row == id) {
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", ParcelUtils.wrap(repeatEntity));
            args.putLong("extra_schedule_meet_start_time", meetInfo.getStartDate().getTime());
            args.putSerializable("extra_timezone", timeZone.getTimeZone());
            ActivityNavigator.launchFragment(
                getActivity(),
                repeatEndLauncher,
                BinderNavigator.getContainerClass(8),
                repeat.RepeatEndFragment.class.getName(),
                args
            );
        } else if (IdRes.delete_button == id) {
            onDoneClicked();
        } else if (IdRes.time_zone_row == id) {
            // Double taps are ignored so that only one time zone picker is launched.
            if (!DeviceUtils.isDoubleClick()) {
                Intent intent = new Intent(getActivity(), TimeZoneActivity.class);
                intent.putExtra("startTime", meetInfo.getStartDate().getTime());
                timeZoneLauncher.launch(intent);
            }
        } else if (IdRes.remind_row == id || IdRes.zoom_record_on_layout == id) {
            Bundle args = new Bundle();
            args.putLong("remind_me_offset", meetInfo.getRemindOffset());
            ActivityNavigator.launchFragment(
                getActivity(),
                remindLauncher,
                BinderNavigator.getContainerClass(8),
                ReminderFragment.class.getName(),
                args
            );
        } else if (IdRes.security_row == id) {
            // Encodes the flags for the security screen, checked in this order: internal-only is
            // 4, approval is 3, passcode is 2, and anything else is 1. onSecurityResult decodes
            // the reply.
            Bundle args = new Bundle();
            int securityType = 1;
            if (meetInfo.isInternalOnly()) {
                securityType = 4;
            } else if (meetInfo.isApprovalRequired()) {
                securityType = 3;
            } else if (meetInfo.isPasscodeRequired()) {
                securityType = 2;
            }

            args.putInt("arg_security_type", securityType);
            args.putBoolean("has_popped_up_waiting_room_recommended", hasShownWaitingRoomTip);
            // Tells the security screen whether the meet repeats.
            args.putBoolean("is_recurrent_meeting", isRepeatConfigured());
            ActivityNavigator.launchFragment(
                getActivity(),
                securityLauncher,
                BinderNavigator.getContainerClass(8),
                SecurityOptionsFragment.class.getName(),
                args
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInviteClicked(View btnCreate) {
        onInviteClick(btnCreate);
    }

    /** The invitee list's remove action on a participant. */
    @Override
    public void onMemberAdded(ContactItem item) {
        onInviteeToggled(item);
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(enabled);
        }
    }

    @Override
    public void finish() {
        closeScreen();
    }

    @Override
    public void onUpdateFinished() {
        closeScreen();
    }
}

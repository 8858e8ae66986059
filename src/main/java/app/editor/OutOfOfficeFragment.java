/*
 * Lets the user turn an out-of-office schedule on or off, pick start and end dates, choose a
 * status message from a list and set a backup user, then save through the presenter. The
 * constructor reads the session account and builds the presenter and adapter. onViewCreated wires
 * the views and ends with showPresenceInfo2, which loads OooData from the account and sets the
 * switch; the switch's listener then fills in the dates and the message list. Edits set or clear
 * bits in changeFlags, judged against the initialData snapshot, and the Save item is enabled only
 * while any bit is set. The host receives close, delete-message and add-backup events through
 * Listener.
 */
package app.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.profile.presence.SelectUserActivity;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import app.model.Account2;
import app.model.User;

import app.config.ColorRes;
import app.config.ColorRes2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.meet.PresenceApi;
import app.meet.SessionManager;

import app.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import theme.ThemeColors;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import app.core.AppContext;
import color.ColorUtils2;
import parcel.ParcelUtils;
import base.BaseFragment;
import res.ResourceUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the presenter's view. The presenter is attached in onViewCreated and detached in
 * onDestroyView, but released only in onDestroy, so one presenter outlives any recreation of the
 * view.
 */
public class OutOfOfficeFragment extends BaseFragment implements OooMessageView {
    private static final String TAG = OutOfOfficeFragment.class.getSimpleName();
    private SwitchCompat enableSwitch;
    private View detailsView;
    private TextView startText;
    private TextView endText;
    private StatusAdapter messageListAdapter;
    private MenuItem saveItem;
    private Listener listener;
    /**
     * Working copy of the schedule that the pickers, the backup handling and the save path all
     * edit. It stays null until showPresenceInfo2 runs, so the click handlers rely on
     * onViewCreated having finished.
     */
    private OooData oooData;
    /**
     * Snapshot taken on the first updateMessages call, together with the resolved list index.
     * Message and backup-user changes are compared against it; while it is null, the backup check
     * reports no change.
     */
    private OooData initialData;
    /**
     * Switch state after the first load. It is a Boolean so that null means not yet recorded,
     * which keeps the enabled bit clear during the programmatic setChecked in showPresenceInfo2.
     */
    private Boolean initialChecked;
    // Bit set of unsaved changes: 1 dates, 2 message, 4 enabled state, 8 backup user
    private int changeFlags = 0;
    private TextView errorText;
    private View backupSection;
    private TextView backupLabel;
    private MXBackupUserItemView backupUserView;
    private TextView addBackupHint;
    private final OooMessageContract presenter;
    private final Account2 oooService;
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a flip away from the loaded state counts as a change. While initialChecked is
            // still null, the setChecked call in showPresenceInfo2 cannot mark the form dirty.
            boolean enabledChanged = OutOfOfficeFragment.this.initialChecked != null && OutOfOfficeFragment.this.initialChecked != isChecked;
            // Example: with flags at 6 (message and enabled), toggling back gives 6 & 11 = 2,
            // which clears only bit 4.
            OutOfOfficeFragment.this.changeFlags = enabledChanged ? OutOfOfficeFragment.this.changeFlags | 4 : OutOfOfficeFragment.this.changeFlags & 11;
            OutOfOfficeFragment.this.saveItem.setEnabled(OutOfOfficeFragment.this.changeFlags != 0);
            Log.d(OutOfOfficeFragment.TAG, "onCheckedChanged: mOOOData={}", OutOfOfficeFragment.this.oooData);
            // Turning the switch on fills in default dates and builds the message list. Turning it
            // off only hides the sections and any backup error, and leaves oooData as edited.
            if (isChecked) {
                OutOfOfficeFragment.this.detailsView.setVisibility(View.VISIBLE);
                OutOfOfficeFragment.this.backupSection.setVisibility(View.VISIBLE);
                OutOfOfficeFragment.this.updateTimeViews();
                OutOfOfficeFragment.this.updateMessages();
            } else {
                OutOfOfficeFragment.this.detailsView.setVisibility(View.GONE);
                OutOfOfficeFragment.this.backupSection.setVisibility(View.GONE);
                OutOfOfficeFragment.this.errorText.setVisibility(View.GONE);
            }
        }
    };
    private final StatusAdapter.ItemListener pickerListener = new StatusAdapter.ItemListener() {
        public void onEditItem(OooMessage message) {
            if (OutOfOfficeFragment.this.listener != null) {
                OutOfOfficeFragment.this.listener.onDeleteMessage(message);
            }

        }

        public void onSelectionChanged(int index, int position) {
            OooMessage selectedItem = OutOfOfficeFragment.this.messageListAdapter.getSelectedItem();
            // The message bit is set when the selected row differs from the snapshot's index, or
            // when its text differs from the stored title and message. Before a snapshot exists,
            // isMessageChanged gets null and returns true, so any selection sets the bit.
            boolean changed = (OutOfOfficeFragment.this.initialData != null && OutOfOfficeFragment.this.initialData.index != position) || OutOfOfficeFragment.this.isMessageChanged(OutOfOfficeFragment.this.initialData, selectedItem);
            // Masking with 13 clears bit 2 and keeps bits 1, 4 and 8.
            OutOfOfficeFragment.this.changeFlags = changed ? OutOfOfficeFragment.this.changeFlags | 2 : OutOfOfficeFragment.this.changeFlags & 13;
            OutOfOfficeFragment.this.saveItem.setEnabled(OutOfOfficeFragment.this.changeFlags != 0);
        }

        public void onDeleteItem(OooMessage message) {
            OutOfOfficeFragment.this.showDeleteDialog(message);
        }
    };

    /**
     * Compares the stored text with a list message. When both a title and a message are stored,
     * both must match; when only a message is stored, only the content is compared; when no
     * message is stored, the result is false. Example: an empty stored title, a stored message
     * "Away" and content "Away" give false. A null argument on either side gives true.
     */
    private boolean isMessageChanged(OooData oooData, OooMessage message) {
        if (oooData == null || message == null) {
            return true;
        }
        if (!TextUtils.isEmpty(oooData.title) && !TextUtils.isEmpty(oooData.message)) {
            return !oooData.title.equals(message.title) || !oooData.message.equals(message.content);
        } else {
            return (!TextUtils.isEmpty(oooData.message)) && (!oooData.message.equals(message.content));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // In embeddable mode the inflater is cloned onto a ContextThemeWrapper carrying the theme
        // from ThemeColors. The layout, and through getContext the later dialogs, then use that
        // theme instead of the host's.
        if (this.isEmbeddable()) {
            int themeRes = ThemeColors.getInstance().getThemeRes(this.requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeRes);
            this.rootView = inflater.cloneInContext(new ContextThemeWrapper(context, themeRes)).inflate(LayoutRes.fragment_out_of_office, container, false);
        } else {
            this.rootView = inflater.inflate(LayoutRes.fragment_out_of_office, container, false);
        }

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.presenter.detachView();
    }

    /**
     * The presenter and adapter are built before any view exists, so both survive view recreation.
     * The account is read from the session only here and is used for every later load.
     */
    public OutOfOfficeFragment() {
        this.oooService = SessionManager.getInstance().getAccount();
        this.presenter = new OooMessagePresenter(this.oooService);
        this.messageListAdapter = new StatusAdapter(this.pickerListener);
    }

    private boolean isEmbeddable() {
        // Reads the embeddable_fragment argument. A missing bundle or a missing key means normal
        // mode.
        return this.getArguments() == null ? false : this.getArguments().getBoolean("embeddable_fragment", false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (MaterialToolbar)view.findViewById(IdRes.ooo_toolbar);
        toolbar.setNavigationOnClickListener((v) -> {
            this.onBackClicked(v);
        });
        toolbar.setOnMenuItemClickListener((item) -> onMenuItemClicked(item));
        Menu menu = toolbar.getMenu();
        this.saveItem = menu.findItem(IdRes.menu_save);
        // Save starts disabled and is re-enabled only through changeFlags.
        this.saveItem.setEnabled(false);
        this.enableSwitch = (SwitchCompat)view.findViewById(IdRes.ooo_switch);
        // The switch stays disabled until showPresenceInfo2 has loaded the data. Its listener is
        // set here, before that call, so the call's setChecked runs the listener.
        this.enableSwitch.setEnabled(false);
        this.enableSwitch.setOnCheckedChangeListener(this.checkChangeListener);
        this.detailsView = view.findViewById(IdRes.ooo_details);
        this.detailsView.setVisibility(View.GONE);
        this.startText = (TextView)view.findViewById(IdRes.start_date_text);
        view.findViewById(IdRes.start_date_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar initialDate = Calendar.getInstance();
                // The picker opens on the current start date, or on today if that start is in the
                // past or unset (0).
                initialDate.setTimeInMillis(Math.max(OutOfOfficeFragment.this.oooData.startTime, System.currentTimeMillis()));
                OutOfOfficeFragment.this.showDatePicker(true, initialDate);
            }
        });
        this.endText = (TextView)view.findViewById(IdRes.end_date_text);
        view.findViewById(IdRes.end_date_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar initialDate = Calendar.getInstance();
                // The picker opens on the latest of the start, now and the end, so a cleared end
                // (0) opens at the start or at today.
                initialDate.setTimeInMillis(Math.max(Math.max(OutOfOfficeFragment.this.oooData.startTime, System.currentTimeMillis()), OutOfOfficeFragment.this.oooData.endTime));
                OutOfOfficeFragment.this.showDatePicker(false, initialDate);
            }
        });
        RecyclerView recyclerView = (RecyclerView)view.findViewById(IdRes.message_list);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(this.messageListAdapter);
        view.findViewById(IdRes.ooo_add_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (OutOfOfficeFragment.this.listener != null) {
                    OutOfOfficeFragment.this.listener.onAddBackup();
                }

            }
        });
        this.backupLabel = (TextView)view.findViewById(IdRes.backup_user_label);
        // When the org requires a backup user, the label gets a trailing asterisk, and saving
        // later refuses an empty backup id.
        if (AppContext.getInstance().getSession().getOrgSettings().isBackupUserRequired()) {
            this.backupLabel.setText(String.format("%s*", this.backupLabel.getText().toString()));
        }

        this.errorText = (TextView)view.findViewById(IdRes.backup_user_error);
        this.addBackupHint = (TextView)view.findViewById(IdRes.add_backup_user);
        this.addBackupHint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 256 is the one onActivityResult checks before taking the picked
                // user.
                Intent intent = SelectUserActivity.createIntent(OutOfOfficeFragment.this.getContext(), 24, 1);
                OutOfOfficeFragment.this.startActivityForResult(intent, 256);
            }
        });
        this.backupSection = view.findViewById(IdRes.backup_user_section);
        this.backupSection.setVisibility(View.GONE);
        this.backupUserView = (MXBackupUserItemView)view.findViewById(IdRes.backup_user_item);
        ViewGroup appBarLayout = (ViewGroup)view.findViewById(IdRes.content_layout);
        AppBarLayout appBarLayout1 = (AppBarLayout)view.findViewById(IdRes.app_bar_layout);
        // The app bar receives the top inset and the content layout the bottom inset; see
        // applyInsets.
        ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, insets) -> applyInsets(appBarLayout1, appBarLayout, v, insets));
        this.presenter.attachView(this);
        // This call must come last. Its setChecked fires checkChangeListener, which touches
        // saveItem, the detail and backup sections, the date texts and the adapter, all of which
        // are looked up above.
        this.showPresenceInfo2();
    }

    private void showDeleteDialog(OooMessage message) {
        Context context = this.getContext();
        if (context != null && message != null) {
            DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(context);
            // The fragment itself is the button listener. The result comes back in onDialogResult,
            // matched by the tag used below.
            builder.setTitle(StringRes.delete_message_title).setMessage(StringRes.delete_message_confirm).setPositiveButton(StringRes.delete, this, ResourceUtils.getColor(ColorRes2.destructive)).setNegativeButton(StringRes.cancel, this);
            Bundle args = new Bundle();
            // The message travels in the dialog's arguments as a bundle, so onDialogResult can
            // rebuild it with OooMessage.fromBundle.
            args.putBundle("entity", message.toBundle());
            builder.setArguments(args);
            super.showDialog(builder.build(), "delete_ooo_message");
        }
    }

    private boolean onMenuItemClicked(MenuItem menuItem) {
        if (menuItem.getItemId() == IdRes.menu_save) {
            if (this.enableSwitch.isChecked()) {
                // With the switch on and the org requiring a backup, an empty backup id shows the
                // inline error and stops the save. Returning false leaves the click unhandled.
                if (AppContext.getInstance().getSession().getOrgSettings().isBackupUserRequired() && TextUtils.isEmpty(this.oooData.backupUserId)) {
                    this.errorText.setText(StringRes.backup_user_required);
                    this.errorText.setVisibility(View.VISIBLE);
                    return false;
                }

                // Saving sends the working dates, the adapter's selected message and the backup
                // id. changeFlags is not reset here.
                this.presenter.enableOoo(this.oooData.startTime, this.oooData.endTime, this.messageListAdapter.getSelectedItem(), this.oooData.backupUserId);
            } else {
                // With the switch off, only disabling is requested; the edited dates and message
                // are not sent.
                this.presenter.disableOoo();
            }

            return true;
        }
        return false;
    }

    private void showDatePicker(boolean startTime, Calendar selected) {
        Context context = this.getContext();
        if (context == null) {
            return;
        }
        Calendar initialDate = Calendar.getInstance();
        // Sets the earliest selectable date: today for the start picker, and for the end picker
        // the later of now and the current start, so an end before the start cannot be picked.
        long initialTime = startTime ? System.currentTimeMillis() : Math.max(System.currentTimeMillis(), this.oooData.startTime);
        initialDate.setTimeInMillis(initialTime);
        var dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                onDateSet(year, month, day, true);
            }

            public void onDateSet(int year, int month, int day, boolean ok) {
                // Every callback marks the dates as changed, including a clear from the end
                // picker. No code path clears bit 1 again.
                OutOfOfficeFragment.this.changeFlags |= 1;
                OutOfOfficeFragment.this.saveItem.setEnabled(OutOfOfficeFragment.this.changeFlags != 0);
                if (ok) {
                    selected.set(year, month, day);
                    // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. A
                    // start therefore becomes 00:00:01.000 of the chosen day, and an end becomes
                    // 23:59:59.000 of that day.
                    if (startTime) {
                        selected.set(11, 0);
                        selected.set(12, 0);
                        selected.set(13, 1);
                        selected.set(14, 0);
                        OutOfOfficeFragment.this.oooData.startTime = selected.getTimeInMillis();
                    } else {
                        selected.set(11, 23);
                        selected.set(12, 59);
                        selected.set(13, 59);
                        selected.set(14, 0);
                        OutOfOfficeFragment.this.oooData.endTime = selected.getTimeInMillis();
                    }
                } else {
                    // The not-ok path comes only from the end picker's cancel listener. It clears
                    // the end date, which updateTimeViews then shows as no end date.
                    OutOfOfficeFragment.this.oooData.endTime = 0L;
                }

                OutOfOfficeFragment.this.updateTimeViews();
            }
        };
        // The dialog opens on the date passed in by the click handlers, while its minimum comes
        // from initialDate above.
        DatePickerDialog dialog = DatePickerDialog.newInstance(dateListener, selected);
        dialog.setAccentColor(ColorUtils2.resolveColor(this.getContext(), ColorRes.accent_color, 0));
        dialog.setOkText(ResourceUtils.getString(StringRes.ok).toUpperCase());
        dialog.setTitle(ResourceUtils.getString(StringRes.select_date));
        dialog.setMinDate(initialDate);
        // The end picker's second button is Clear: it reports a callback without ok.
        dialog.setCancelText(ResourceUtils.getString(startTime ? StringRes.cancel : StringRes.clear).toUpperCase());
        if (!startTime) {
            // Only the end picker gets a cancel listener, so cancelling the start picker leaves
            // the start unchanged.
            dialog.setOnCancelListener(d -> dateListener.onDateSet(0, 0, 0, false));
        }
        dialog.show(getParentFragmentManager(), "ooo_date_picker");
    }

    private void showPresenceInfo2() {
        Log.d(TAG, "showPresenceInfo()");
        this.enableSwitch.setEnabled(true);

        // Rebuilds the working data from the account, which replaces any unsaved edits.
        this.oooData = OooData.fromPresence(this.oooService);
        // Unless the account's status code is 400, a start time in the past, including an unset 0,
        // wipes both dates and turns the switch off; otherwise the switch is turned on. setChecked
        // fires the listener only when the state actually changes.
        if (this.oooService.getStatusCode() != 400 && this.oooData.startTime < System.currentTimeMillis()) {
            this.oooData.startTime = 0L;
            this.oooData.endTime = 0L;
            this.enableSwitch.setChecked(false);
        } else {
            this.enableSwitch.setChecked(true);
        }

        // Recorded once, after the programmatic setChecked, so later toggles compare against the
        // loaded state.
        if (this.initialChecked == null) {
            this.initialChecked = this.enableSwitch.isChecked();
        }

        Log.d(TAG, "showPresenceInfo: mOOOData={}", this.oooData);
        // An empty backup id goes straight to setBackupUser(null), which stores it as an empty
        // string. A set id is handed to the presenter to look up.
        if (TextUtils.isEmpty(this.oooData.backupUserId)) {
            this.setBackupUser(null);
        } else {
            this.presenter.findBackupUser(this.oooData.backupUserId);
        }

    }

    private void updateTimeViews() {
        Calendar calendar;
        // An unset start defaults to today at 00:00:01, the same time the start picker writes.
        if (this.oooData.startTime == 0L) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(11, 0);
            calendar.set(12, 0);
            calendar.set(13, 1);
            calendar.set(14, 0);
            this.oooData.startTime = calendar.getTimeInMillis();
        }

        // An end before the start is dropped. Example: a start on the 10th and an end on the 8th
        // give endTime 0 and the no end date text. An end of 0 already means no end.
        if (this.oooData.endTime > 0L && this.oooData.endTime < this.oooData.startTime) {
            this.oooData.endTime = 0L;
            this.endText.setText(StringRes.no_end_date);
        }

        this.startText.setText(DateTimeUtils.formatDateWithDayName(this.oooData.startTime));
        if (this.oooData.endTime > 0L) {
            this.endText.setText(DateTimeUtils.formatDateWithDayName(this.oooData.endTime));
        } else {
            this.endText.setText(StringRes.no_end_date);
        }

    }

    /**
     * The host sets the listener that receives close, delete and add-backup events. Without a
     * listener those events are dropped.
     */
    void setOnStatusListener(Listener listener) {
        this.listener = listener;
    }

    public void showError(int errorCode) {
        Context context = this.getContext();
        if (context == null) {
            return;
        }
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(context);
        // Code 3000 gets its own title and text; every other code gets the generic error dialog.
        if (errorCode == 3000) {
            builder.setTitle(StringRes.error_code_3000_title).setMessage(StringRes.error_code_3000_message).setPositiveButton(StringRes.ok, this);
        } else {
            builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message).setPositiveButton(StringRes.ok, this);
        }

        super.showDialog(builder.build(), "error");
    }

    private void onBackClicked(View v) {
        this.close();
    }

    /**
     * Receives a user from the picker result, or null from the remove button or from the no-backup
     * path. A user stores its id and shows the item view with a remove button; null stores an
     * empty id and shows the add hint.
     */
    public void setBackupUser(User userObject) {
        boolean changed;
        Log.d(TAG, "updateBackupUserInfoView: userObject={}", userObject);
        if (userObject != null) {
            this.oooData.backupUserId = userObject.getUserId();
            this.addBackupHint.setVisibility(View.GONE);
            this.backupUserView.setVisibility(View.VISIBLE);
            this.backupUserView.setRemoveButtonOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    OutOfOfficeFragment.this.setBackupUser(null);
                }
            });
            this.backupUserView.setUser(userObject, true);
        } else {
            this.oooData.backupUserId = "";
            this.addBackupHint.setVisibility(View.VISIBLE);
            this.backupUserView.setVisibility(View.GONE);
        }

        Log.d(TAG, "updateBackupUserInfoView: mInitialOOOData={}", this.initialData);
        // The backup bit is set only when a snapshot exists and its id differs. TextUtils.equals
        // treats null and an empty string as different.
        if (this.initialData != null && !TextUtils.equals(this.initialData.backupUserId, this.oooData.backupUserId)) {
            changed = true;
        } else {
            changed = false;
        }

        Log.d(TAG, "updateBackupUserInfoView: changed={}", Boolean.valueOf(changed));
        // Any backup change hides the required-backup error, so the error appears again only on
        // another save attempt.
        this.errorText.setVisibility(View.GONE);
        // Masking with 7 clears bit 8 and keeps bits 1, 2 and 4.
        this.changeFlags = changed ? this.changeFlags | 8 : this.changeFlags & 7;
        Log.d(TAG, "updateBackupUserInfoView: mOOODataChangedFlag={}", this.changeFlags);
        this.saveItem.setEnabled(this.changeFlags != 0);
    }

    @Override
    public void onDialogResult(DialogFragmentBase dialog) {
        super.onDialogResult(dialog);
        // Only the delete dialog is acted on. The OK of the error dialog also arrives here and
        // needs nothing.
        if ("delete_ooo_message".equals(dialog.getTag())) {
            Bundle args = dialog.getArguments();
            Bundle entity = args.getBundle("entity");
            OooMessage message = OooMessage.fromBundle(entity);
            this.presenter.deleteMessage(message);
        }

    }

    public void close() {
        if (this.listener != null) {
            this.listener.onClose();
        }

    }

    /**
     * Picks the row to select and, on the first call only, snapshots oooData as initialData with
     * that row's index.
     */
    public void updateMessages() {
        Log.d(TAG, "updateMessages()");
        List<OooMessage> messages = this.presenter.getMessages();
        int index = this.oooData.index;
        if (index < 0) {
            // Without a stored index, select the message matching the saved text, or the first one
            index = 0;
            int i;
            // Example: a stored title "Away" and message "Back Monday" match only a row where both
            // are equal. With no title stored, the first row whose content equals the message
            // wins. When nothing matches, row 0 stays selected.
            if (!TextUtils.isEmpty(this.oooData.title) && !TextUtils.isEmpty(this.oooData.message)) {
                i = 0;
                Iterator iterator = messages.iterator();

                while(iterator.hasNext()) {
                    OooMessage item = (OooMessage)iterator.next();
                    if (this.oooData.title.equals(item.title) && this.oooData.message.equals(item.content)) {
                        index = i;
                        break;
                    }

                    ++i;
                }
            } else if (!TextUtils.isEmpty(this.oooData.message)) {
                i = 0;

                for(Iterator messageIterator = messages.iterator(); messageIterator.hasNext(); ++i) {
                    OooMessage item = (OooMessage)messageIterator.next();
                    if (this.oooData.message.equals(item.content)) {
                        index = i;
                        break;
                    }
                }
            }
        }

        if (this.initialData == null) {
            // The snapshot keeps the resolved index so that onSelectionChanged can compare
            // positions against it.
            this.initialData = OooData.copyOf(this.oooData);
            this.initialData.index = index;
        } else {
            // Once listed, the list keeps the row picked (an edited message keeps its place).
            index = -1;
        }

        this.messageListAdapter.setItems(this.presenter.getMessages(), index);
    }

    /**
     * Presence updates are ignored; the screen loads its data only in showPresenceInfo2.
     */
    public void onPresenceUpdated(PresenceApi.PresenceStatus status) {
    }

    public Context getContext() {
        // Once the view is inflated, returns the view's context, so dialogs and the date picker
        // pick up the embeddable theme wrapper.
        return this.rootView != null ? this.rootView.getContext() : super.getContext();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is the platform's RESULT_OK value, and 256 is the request code used by the add-backup
        // hint. The extra is unwrapped and cast to UserObjectVO.
        if (resultCode == -1 && requestCode == 256) {
            Object user = ParcelUtils.unwrap(data.getParcelableExtra("UserObjectVO"));
            this.setBackupUser(((UserObjectVO)user).toUserObject());
        }

    }

    private static WindowInsetsCompat applyInsets(AppBarLayout appBarLayout, ViewGroup appBarLayout2, View v, WindowInsetsCompat insets) {
        // System bars and the keyboard are combined, so the bottom padding grows while the
        // keyboard is open. Every other padding edge keeps its current value.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), bars.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
        appBarLayout2.setPadding(appBarLayout2.getPaddingLeft(), appBarLayout2.getPaddingTop(), appBarLayout2.getPaddingRight(), bars.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    /**
     * Callbacks to the host; each one is invoked only when a listener has been set.
     */
    interface Listener {

        void onClose();

        void onDeleteMessage(OooMessage message);

        void onAddBackup();
    }

    /**
     * Mutable holder for one schedule. Times are epoch milliseconds with 0 meaning unset, index -1
     * means no stored row, and an empty or null backup id means none.
     */
    private static final class OooData {
        long startTime = 0L;
        long endTime = 0L;
        int index = -1;
        String title;
        String message = "";
        String backupUserId;

        private OooData() {
        }

        static OooData fromPresence(Account2 presence) {
            OooData data = new OooData();
            data.startTime = presence.getOooStartTime();
            data.endTime = presence.getOooEndTime();
            // The stored schedule info is JSON: the picked message's index, title and text.
            JSONObject scheduleInfo;
            try {
                // An empty or malformed schedule string falls back to an empty object, which gives
                // index -1 and an empty title and message.
                scheduleInfo = new JSONObject(TextUtils.isEmpty(presence.getOooScheduleInfo()) ? "{}" : presence.getOooScheduleInfo());
            } catch (JSONException e) {
                scheduleInfo = new JSONObject();
            }
            data.index = scheduleInfo.optInt("index", -1);
            data.title = scheduleInfo.optString("title", "");
            data.message = scheduleInfo.optString("message", "");
            data.backupUserId = presence.getOooBackupUserId();
            return data;
        }

        /**
         * Copies field by field, so later assignments to the working copy's fields do not reach
         * the snapshot.
         */
        static OooData copyOf(OooData other) {
            OooData data = new OooData();
            data.startTime = other.startTime;
            data.endTime = other.endTime;
            data.index = other.index;
            data.title = other.title;
            data.message = other.message;
            data.backupUserId = other.backupUserId;
            return data;
        }

        public String toString() {
            return "OOOData{startTime=" + this.startTime + ", endTime=" + this.endTime + ", index=" + this.index + ", title='" + this.title + '\'' + ", message='" + this.message + '\'' + ", backupUserId='" + this.backupUserId + '\'' + '}';
        }
    }
}

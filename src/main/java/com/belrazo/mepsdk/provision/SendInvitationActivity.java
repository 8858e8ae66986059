/*
 * Screen that collects an invitee's name, email or phone and sends an internal or client
 * invitation through a SendInvitationViewModel, hosting one InviteFragment in a ViewPager. The
 * static factories set intent extras that onCreate reads into mode flags, and those flags then
 * pick the screen title, the fragment arguments and the path taken after a send. Observers on the
 * view model's fields keep the toolbar send and next items enabled or greyed. The send state
 * drives a spinner, an error dialog or a delayed success step, which may open a direct chat, post
 * a contact-added event or ask the user what to do next. A local "action_close_activity" broadcast
 * lets every open instance of this screen finish together.
 */
package com.belrazo.mepsdk.provision;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.profile.UserProfileContract;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;

import analytics.Analytics;
import app.core.AppContext;
import base.BaseActivity;
import broadcast.BroadcastManager;
import event.BusEvent;
import app.meet.ResultCallback;
import color.ColorUtils2;
import app.config.ColorRes;
import app.config.FeatureFlags;
import app.config.IdRes;
import config.IntegerRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.contacts.ContactItem;
import app.data.Resource;
import dialog.AlertDialogBuilder;
import bus.EventHub;
import app.model.BinderUpdate;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import parcel.ParcelUtils;
import phone.PhoneNumber;
import app.contacts.TeamProfileDetails;
import app.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;

public class SendInvitationActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private final static String TAG = "SendInvitationActivity";

    /**
     * Holds the pager set in onCreate; it is null-checked in onDestroy before its listener is
     * removed.
     */
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Menu items exist only after onCreateOptionsMenu runs, so every use outside the menu code
     * checks them for null first.
     */
    private MenuItem sendMenuItem;
    private MenuItem nextMenuItem;
    /**
     * Read from the intent in onCreate before the pager adapter is built, because the adapter's
     * constructor passes this flag to InviteFragment.
     */
    private boolean inviteInternal;

    /**
     * Presenter for the chat started by createDirectConversation; replaced on each call and
     * released in onDestroy.
     */
    private UserProfileContract.UserProfilePresenter peerPresenter;
    /**
     * The leave dialog built by showLeaveDialog, kept so onDestroy can dismiss it if it is still
     * showing.
     */
    private AlertDialog dialog;

    /**
     * Created while the activity is constructed on the main thread, so the delayed success step
     * posted by onSuccess also runs on that thread.
     */
    private Handler handler = new Handler();
    private boolean openRelationChat;
    private boolean openProfile;
    private boolean fromDirectConversation;
    private boolean fromGroupConversation;
    private boolean inviteFromSendInvite;
    private SendInvitationViewModel viewModel;

    /**
     * Shared by the name, email, note, existing-user and invite-enabled fields; only a change of
     * the existing-user field is handled apart, every other field just rebuilds the menu.
     */
    private Observable.OnPropertyChangedCallback fieldChangeListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            if (observable == viewModel.getExistingUser()) {
                // An existing user that is cleared back to null starts the send again, with report
                // false so no analytics event is logged a second time.
                if (viewModel.getExistingUser().get() == null) {
                    sendInvitation(false);
                } else {
                    Log.i(TAG, "email or phone name user exist");
                    // A matching user already exists: the button action view is removed so the
                    // item falls back to its title, which is disabled and coloured with
                    // ColorRes.c, the same colour updateMenuState uses for a disabled next item.
                    if (sendMenuItem != null && sendMenuItem.isVisible()) {
                        sendMenuItem.setActionView(null);
                        sendMenuItem.setEnabled(false);
                        final SpannableString titleWithColor = new SpannableString(sendMenuItem.getTitle());
                        titleWithColor.setSpan(
                                new ForegroundColorSpan(ColorUtils2.getColor(SendInvitationActivity.this, ColorRes.c, 0)), 0,
                                        titleWithColor.length(), 0);
                        sendMenuItem.setTitle(titleWithColor);
                    }
                }
            } else {
                invalidateOptionsMenu();
            }
        }
    };
    private Observable.OnPropertyChangedCallback sendStateListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // ViewModelProvider for this activity returns the same cached instance as viewModel,
            // so this reads the state the rest of the screen writes.
            SendInvitationViewModel.SendState state = new ViewModelProvider(SendInvitationActivity.this)
                    .get(SendInvitationViewModel.class).getSendState().get();
            if (state == SendInvitationViewModel.SendState.SENDING) {
                // While sending, the send item's action view is swapped for a progress layout; it
                // is set back to null in onSuccess.
                sendMenuItem.setActionView(LayoutRes.Xb);
            } else if (state == SendInvitationViewModel.SendState.SUCCESS) {
                onSuccess();
            } else if (state == SendInvitationViewModel.SendState.FAILED) {
                showErrorDialog();
            }
        }
    };
    /**
     * Each LiveData observer below only recomputes whether sending is allowed; the value passed in
     * is not used.
     */
    private Observer<PhoneNumber> inviteObserver = new Observer<PhoneNumber>() {
        @Override
        public void onChanged(PhoneNumber phoneNumber) {
            updateMenuState();
        }
    };
    private Observer<Boolean> internalObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean enabled) {
            updateMenuState();
        }
    };
    private Observer<Boolean> enableObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean enabled) {
            updateMenuState();
        }
    };

    /**
     * Opens the binder the view model publishes; a null value is ignored inside
     * openBlankWorkspace.
     */
    private Observer<UserBinder> openChatObserver = userBinder -> openBlankWorkspace(userBinder);

    /**
     * Registered in onCreate and removed in onDestroy; close() and onChatSuccess send this action,
     * so this instance and any other open instance of the screen finish.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_activity".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                finish();
            }
        }
    };

    /**
     * Inner rather than static so its constructor can read inviteInternal and inviteFromSendInvite
     * from the activity; it always holds exactly one page.
     */
    public class SendInvitationPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments = new ArrayList<>();

        public SendInvitationPagerAdapter(FragmentManager fm, UserRelation relation, String searchText) {
            super(fm);

            // The first argument is true when the screen was opened without a relation.
            fragments.add(InviteFragment.newInstance(relation == null, inviteInternal, inviteFromSendInvite, searchText));
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Starts chat creation with the current peer as the only contact; used by the positive button
     * of the leave dialog.
     */
    private void startCreateChat() {
        UserRelation peer = viewModel.getPeer();
        List<ContactItem> contactItems = new ArrayList<>();
        contactItems.add(new ContactItem(peer));
        startActivity(CreateChatActivity.createIntent(this, contactItems));
    }

    private void showErrorDialog() {
        // Rebuilding the menu first restores the send button, whose action view was the progress
        // layout while sending.
        invalidateOptionsMenu();
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(this);
        // Error code 3000 picks the first title and message pair; any other code gets the second
        // pair.
        if (viewModel.getErrorCode() == 3000) {
            builder.setTitle(StringRes.fi).setMessage(StringRes.Zj);
        } else {
            builder.setTitle(StringRes.Zn).setMessage(StringRes.At);
        }
        builder.setPositiveButton(StringRes.Pl, this).setNegativeButton(StringRes.A6);
        // The tag "dialog_error" is what onDialogClosed matches to send again.
        showDialog(builder.build(), "dialog_error");
    }

    @Override
    public void onDialogClosed(DialogFragmentBase dialog) {
        super.onDialogClosed(dialog);
        // When the error dialog closes, the invitation is sent again without logging analytics.
        if ("dialog_error".equals(dialog.getTag())) {
            sendInvitation(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.H);

        IntentFilter filter = new IntentFilter("action_close_activity");
        // Registered before the view model is set up so a close broadcast arriving at any later
        // point finishes this screen.
        BroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);

        viewModel = obtainViewModel();
        // Every callback and observer added here has a matching removal in onDestroy; the
        // ObservableFields live in the view model, which outlives the activity across
        // configuration changes.
        viewModel.getName().addOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getEmail().addOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getNote().addOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getSendState().addOnPropertyChangedCallback(sendStateListener);
        viewModel.getExistingUser().addOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getInvitee().observe(this, inviteObserver);
        viewModel.getInternalEnabled().observe(this, internalObserver);
        viewModel.getInviteEnabled().addOnPropertyChangedCallback(fieldChangeListener);
        viewModel.selectedBinder.observe(this, openChatObserver);

        Toolbar toolbar = (Toolbar) findViewById(IdRes.yx);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        String searchText = null;
        viewPager = (ViewPager) super.findViewById(IdRes.tH);

        viewPager.addOnPageChangeListener(this);

        UserRelation relationWithProfile = null;
        // Prefill rule: a relation extra fills name and email from that relation and the search
        // text is then not parsed; without a relation, non-empty search text is split by
        // parseSearchText.
        if (getIntent() != null) {
            searchText = getIntent().getStringExtra("search_text");
            Object object = ParcelUtils.unwrap(getIntent().getParcelableExtra("relation"));
            if (object instanceof UserRelationVO) {
                relationWithProfile = ((UserRelationVO) object).toUserRelation();
                String name = relationWithProfile.getDisplayName();
                if (!TextUtils.isEmpty(name)) {
                    viewModel.getName().set(name);
                }
                String email = relationWithProfile.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    viewModel.getEmail().set(email);
                }
            } else if (!TextUtils.isEmpty(searchText)) {
                parseSearchText(searchText);
            }
            // If both extras are present only open_relation_chat is read and openProfile keeps its
            // default of false.
            if (getIntent().hasExtra("open_relation_chat")) {
                openRelationChat = getIntent().getBooleanExtra("open_relation_chat", false);
            } else if (getIntent().hasExtra("open_profile")) {
                openProfile = getIntent().getBooleanExtra("open_profile", false);
            }
            inviteInternal = getIntent().getBooleanExtra("invite_internal_user", false);
            inviteFromSendInvite = getIntent().getBooleanExtra("invite_from_send_invite", false);
            fromDirectConversation = getIntent().getBooleanExtra("is_from_direct_conversation", false);
            fromGroupConversation = getIntent().getBooleanExtra("is_from_group_conversation", false);
            // The chat option shows only when the screen is not opened from a group conversation,
            // not inviting an internal user, and the relation chat feature flag is on.
            viewModel.setShowChatOption(!fromGroupConversation && !inviteInternal && FeatureFlags.isRelationChatEnabled());
            boolean emailOff = getIntent().getBooleanExtra("extra_email_off", false);
            viewModel.setEmailOff(emailOff);

            Log.d(TAG, "onCreate: mIsFromDirectConversation={}, mIsFromGroupConversation={}",
                    fromDirectConversation, fromGroupConversation);
        }
        // Called even when no intent or relation was found, so the view model always receives the
        // relation, possibly null.
        viewModel.setRelation(relationWithProfile);

        // inviteFromSendInvite wins over inviteInternal: newInviteFromSendInviteIntent sets both,
        // and its own title is shown.
        String title = inviteFromSendInvite ? getString(StringRes.ln) :
                getString(inviteInternal ? StringRes.hg : StringRes.gg);
        getSupportActionBar().setTitle(title);

        // Built last because the adapter reads inviteInternal and inviteFromSendInvite, which are
        // set above.
        pagerAdapter = new SendInvitationPagerAdapter(getSupportFragmentManager(), relationWithProfile, searchText);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.G, menu);
        sendMenuItem = menu.findItem(IdRes.jm);
        nextMenuItem = menu.findItem(IdRes.Km);
        // The send item's action view becomes a button, so taps reach onInviteClick rather than
        // the menu item itself.
        sendMenuItem.setVisible(true);

        MenuButton button = new MenuButton(this);
        // The button text depends only on whether the screen came from a group conversation.
        if (fromGroupConversation) {
            button.setText(getString(StringRes.T));
        } else {
            button.setText(getString(StringRes.ec));
        }
        button.setOnClickListener(view -> onInviteClick(view));
        sendMenuItem.setActionView(button);
        // Applies the current ready-to-send state at once, since the observers may have fired
        // before the menu existed.
        updateMenuState();
        return true;
    }

    @Override
    protected void onDestroy() {
        viewModel.getName().removeOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getEmail().removeOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getNote().removeOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getSendState().removeOnPropertyChangedCallback(sendStateListener);
        viewModel.getExistingUser().removeOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getInviteEnabled().removeOnPropertyChangedCallback(fieldChangeListener);
        viewModel.getInternalEnabled().removeObserver(internalObserver);
        viewModel.getInvitee().removeObserver(inviteObserver);
        viewModel.selectedBinder.removeObserver(openChatObserver);

        // Guarded because onDestroy can run without onCreate having reached the pager setup.
        if (null != viewPager) {
            viewPager.removeOnPageChangeListener(this);
        }

        BroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The presenter is released before its view is detached, then dropped so no callback
        // reaches this destroyed activity.
        if (peerPresenter != null) {
            peerPresenter.release();
            peerPresenter.detachView();
            peerPresenter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Both the send item and the button action view end up here; the button path goes through
        // onInviteClick, and report true logs analytics once per tap.
        if (i == IdRes.jm) {
            sendInvitation(true);
        } else if (i == IdRes.Km) {
            createSocialChannel();
        }
        // super is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    private void updateMenuState() {
        boolean canSend = canSend();
        // The enabled state goes to the action view, not the item, because the button handles
        // taps; while the action view is null there is nothing to enable.
        if (sendMenuItem != null && sendMenuItem.isVisible() && sendMenuItem.getActionView() != null) {
            sendMenuItem.getActionView().setEnabled(canSend);
        }

        if (nextMenuItem != null && nextMenuItem.isVisible()) {
            nextMenuItem.setEnabled(canSend);
            // The next item's title is rebuilt each time so its colour follows the state:
            // ColorRes.m when sending is allowed, ColorRes.c when not.
            final SpannableString titleWithColor = new SpannableString(AppContext.getString(StringRes.Wh));
            titleWithColor.setSpan(
                    new ForegroundColorSpan(ColorUtils2.getColor(this, canSend ? ColorRes.m : ColorRes.c, 0)), 0,
                            titleWithColor.length(), 0);
            nextMenuItem.setTitle(titleWithColor);
        }
    }

    private boolean canSend() {
        return viewModel.isReadyToSend();
    }

    private void createSocialChannel() {
        // Workspace-only mode hands the whole step to the view model; otherwise the name is
        // checked and the social channel screen is opened.
        if (viewModel.isWorkspaceOnly()) {
            viewModel.createWorkspace();
        } else {
            ActivityNavigator.hideKeyboard(this);
            final String name = viewModel.getName().get();
            // The limit check is strictly greater: a name exactly as long as the integer resource
            // passes, one character more posts a FAILED result with code 4096 and stops.
            if (name != null && name.length() > getResources().getInteger(IntegerRes.a)) {
                viewModel.sendResult.setValue(new Resource<>(Resource.Status.FAILED, 4096, null));
                return;
            }
            String firstname = UserNameUtil.getFirstName(viewModel.getName().get());
            String lastName = UserNameUtil.getLastName(viewModel.getName().get());
            // The internal path passes the contact key and social id with no email; the client
            // path passes the email with a null key and id.
            if (viewModel.getInternalEnabled().getValue()) {
                startActivity(CreateSocialChannelActivity.newIntent(this, name, firstname, lastName, null,  viewModel.getContactKey(), viewModel.getSocialId(), openProfile));
            } else {
                startActivity(CreateSocialChannelActivity.newIntent(this, name, firstname, lastName, viewModel.getEmail().get(), null, null, openProfile));
            }
        }
    }

    /**
     * Shared by the user tap (report true) and the automatic retries after an existing user is
     * cleared or the error dialog closes (report false).
     */
    private void sendInvitation(boolean report) {
        ActivityNavigator.hideKeyboard(this);
        final String name = viewModel.getName().get();
        // Same length rule as createSocialChannel: the failure is posted to sendResult instead of
        // starting a send.
        if (name != null && name.length() > getResources().getInteger(IntegerRes.a)) {
            viewModel.sendResult.setValue(new Resource<>(Resource.Status.FAILED, 4096, null));
            return;
        }

        if (inviteInternal) {
            // The analytics label depends on the group-conversation flag: add_internal from a
            // group, send_invitation otherwise.
            if (report)
                Analytics.getInstance().logEvent("invite_internal_modal", fromGroupConversation ? "add_internal" : "send_invitation");
            viewModel.sendInternalInvite();
        } else {
            // Client invites use the same labelling rule with add_client for the group case.
            if (report)
                Analytics.getInstance().logEvent("invite_client_modal", fromGroupConversation ? "add_client" : "send_invitation");
            viewModel.sendClientInvite();
        }
    }

    private void onNavigationClick(View view) {
        finish();
    }

    private void onInviteClick(View view) {
        // Goes through onOptionsItemSelected so the button and the menu item share one send path.
        onOptionsItemSelected(sendMenuItem);
    }

    private void parseSearchText(String str) {
        Log.d(TAG, "parseSearchText: searchText={}", str);
        // Any '@' anywhere marks the text as an email; otherwise it becomes the name, so "  Ann
        // Lee " is stored as the name "Ann Lee".
        if (str.indexOf('@') != -1) {
            viewModel.getEmail().set(str.trim());
        } else {
            viewModel.getName().set(str.trim());
        }
    }

    /**
     * Each factory adds FLAG_ACTIVITY_NEW_TASK only for an Application context, which Android
     * needs to start an activity from outside an activity; search text is stored only when
     * non-empty.
     */
    public static Intent newDirectConversationIntent(Context context, boolean inviteInternal, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("is_from_direct_conversation", true);
        intent.putExtra("invite_internal_user", inviteInternal);
        if (!TextUtils.isEmpty(searchText)) {
            intent.putExtra("search_text", searchText);
        }
        return intent;
    }

    public static Intent newGroupConversationIntent(Context context, boolean inviteInternal, String searchText) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("is_from_group_conversation", true);
        intent.putExtra("invite_internal_user", inviteInternal);
        if (!TextUtils.isEmpty(searchText)) {
            intent.putExtra("search_text", searchText);
        }
        return intent;
    }

    /**
     * Marks the invitee as internal with no caller context, so after a successful send
     * onSendSuccess reaches close().
     */
    public static Intent newInviteInternalIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("invite_internal_user", true);
        return intent;
    }

    /**
     * Sets both internal and from-send-invite, which gives the from-send-invite title and an
     * internal send.
     */
    public static Intent newInviteFromSendInviteIntent(Context context) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("invite_internal_user", true);
        intent.putExtra("invite_from_send_invite", true);
        return intent;
    }

    /**
     * The email-off extra is written only when true; onCreate reads a missing extra as false.
     */
    public static Intent newOpenProfileIntent(Context context, boolean emailOff) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("open_profile", true);
        if (emailOff) {
            intent.putExtra("extra_email_off", true);
        }
        return intent;
    }

    public static Intent newOpenRelationChatIntent(Context context, boolean emailOff) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("open_relation_chat", true);
        if (emailOff) {
            intent.putExtra("extra_email_off", true);
        }
        return intent;
    }

    /**
     * Sets exactly one of open_relation_chat or open_profile, plus the from-send-invite flag.
     */
    public static Intent newRelationIntent(Context context, boolean openChat) {
        Intent intent = new Intent(context, SendInvitationActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (openChat) {
            intent.putExtra("open_relation_chat", true);
        } else {
            intent.putExtra("open_profile", true);
        }
        intent.putExtra("invite_from_send_invite", true);
        return intent;
    }

    /**
     * Non-cancelable, so the user must pick a button; any dismissal, including the automatic one
     * after a button click, runs close() and finishes the screen.
     */
    private void showLeaveDialog() {
        User peer = viewModel.getPeer();
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        // The peer's display name goes into the message; a missing peer gives an empty string.
        builder.setTitle(StringRes.GB)
                .setMessage(getString(StringRes.kB, peer != null ? peer.getDisplayName() : ""))
                .setPositiveButton(StringRes.Pz, (dialogInterface, which) -> {
                    onPositiveClick(dialogInterface, which);
                })
                .setNegativeButton(StringRes.Oz, (dialogInterface, which) -> {
                    onNegativeClick(dialogInterface, which);
                })
                .setNeutralButton(StringRes.Tn, (dialogInterface, which) -> {
                    onNeutralClick(dialogInterface, which);
                })
                .setCancelable(false);
        dialog = builder.create();
        dialog.setOnDismissListener(dialogInterface -> {
            onDialogDismiss(dialogInterface);
        });
        dialog.show();
    }

    private void onSuccess() {
        sendMenuItem.setActionView(null);
        // Removes the spinner now and runs the routing 100 ms later on the main handler.
        handler.postDelayed(() -> onSendSuccess(), 100);
    }

    private void onSendSuccess() {
        // The activity may have started finishing during the 100 ms delay, for example after a
        // close broadcast.
        if (isFinishing()) {
            return;
        }
        Log.d(TAG, "onSuccess: mIsInviteInternal={}, mIsFromDirectConversation={}, mIsFromGroupConversation={}",
                inviteInternal, fromDirectConversation, fromGroupConversation);
        // Order of checks: a blank workspace finishes at once, then direct conversation, then
        // group conversation, then internal invite, and only a client invite outside any
        // conversation shows the leave dialog.
        if (viewModel.isBlankWorkspace()) {
            Log.d(TAG, "onSuccess: create blank workspace");
            finish();
            return;
        }
        if (fromDirectConversation) {
            if (inviteInternal) {
                // 邀请内部用户，直接创建与该用户的单聊并打开即可
                createDirectConversationWithInternal();
            } else {
                createDirectConversationWithClient();
            }
        } else if (fromGroupConversation) {
            // From a group conversation the caller is told about the new contact through the event
            // bus, then the screen closes without the close broadcast.
            notifyContactAdded();
            finish();
        } else if (inviteInternal) {
            close();
        } else {
            showLeaveDialog();
        }
    }

    private void onPositiveClick(DialogInterface dialogInterface, int which) {
        startCreateChat();
    }

    private void onNegativeClick(DialogInterface dialogInterface, int which) {
        // The negative button starts a direct chat with the peer; the dialog's dismissal then also
        // runs close().
        createDirectConversation(viewModel.getPeer());
    }

    private static void onNeutralClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void onDialogDismiss(DialogInterface dialogInterface) {
        close();
    }

    /**
     * Posts the contact-added event, then for internal invites announces success, and broadcasts
     * the close action, which this screen's own receiver also gets.
     */
    private void close() {
        Log.d(TAG, "onClose: ");
        notifyContactAdded();
        Log.d(TAG, "onClose: mIsFromDirectConversation={}, mIsFromGroupConversation={}, mIsInviteInternal={}",
                fromDirectConversation, fromGroupConversation, inviteInternal);
        if (inviteInternal) {
            Intent intent = new Intent("action_invite_internal_user_success");
            BroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        Intent intent = new Intent("action_close_activity");
        BroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    private void createDirectConversationWithClient() {
        Log.d(TAG, "createDirectConversationWithClient: ");
        createDirectConversation(viewModel.getPeer());
    }

    private void notifyContactAdded() {
        Log.d(TAG, "notifyContactAdded: ");
        // The email wins when non-empty; otherwise the contact key is sent with the email flag
        // false, and event 205 carries both in its bundle.
        String email = viewModel.getEmail().get();
        String key = viewModel.getContactKey();
        Bundle data = new Bundle();
        if (!TextUtils.isEmpty(email)) {
            data.putBoolean("extra_arg_is_email", true);
            data.putString("extra_arg_contacts_key", email);
        } else {
            data.putBoolean("extra_arg_is_email", false);
            data.putString("extra_arg_contacts_key", key);
        }
        BusEvent event = new BusEvent(205);
        event.setBundle(data);
        EventHub.getDefault().post(event);
    }

    private void createDirectConversationWithInternal() {
        Log.d(TAG, "createDirectConversationWithInternal: ");
        // Email is tried before the contact key; if both are empty no request is made and the
        // screen stays open.
        String email = viewModel.getEmail().get();
        String phone = viewModel.getContactKey();
        if (!TextUtils.isEmpty(email)) {
            showProgress();
            // Progress shown here is hidden on error, or on success by onChatSuccess once the chat
            // opens; the BinderUpdate result is passed on as the peer.
            viewModel.inviteByEmail(email, new ResultCallback<BinderUpdate>() {
                @Override
                public void onSuccess(BinderUpdate update) {
                    createDirectConversation(update);
                }

                @Override
                public void onError(int code, String message) {
                    hideProgress();
                }
            });
        } else if (!TextUtils.isEmpty(phone)) {
            showProgress();
            viewModel.inviteByPhone(phone, new ResultCallback<BinderUpdate>() {
                @Override
                public void onSuccess(BinderUpdate update) {
                    createDirectConversation(update);
                }

                @Override
                public void onError(int code, String message) {
                    hideProgress();
                }
            });
        }
    }

    private void openBlankWorkspace(UserBinder binder) {
        if (binder != null) {
            Log.d(TAG, "onChanged: opening blank workspace...");
            OpenChat op = new OpenChat(this, null);
            op.openBinder(binder);
        }
    }

    /**
     * A null peer is logged and ignored, leaving the screen open.
     */
    private void createDirectConversation(User peer) {
        if (peer == null) {
            Log.w(TAG, "createDirectConversation: invalid peer!");
            return;
        }
        // Any earlier presenter is detached first so only one chat request reports back to this
        // activity.
        if (peerPresenter != null) {
            peerPresenter.detachView();
            peerPresenter = null;
        }

        peerPresenter = new TeamProfileDetails();
        peerPresenter.attachUser(peer);
        // Most view callbacks do nothing; only showError logs and onChatSuccess ends the flow.
        peerPresenter.attachView(new UserProfileContract.UserProfileView() {
            @Override
            public void showProgress() {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void showUser(User user) {
            }

            @Override
            public void showError(String error) {
                Log.e(TAG, "showError: errorMsg={}", error);
            }

            @Override
            public void onSettingsChanged() {
            }

            @Override
            public void showBinders(List<UserBinder> binderList) {
            }

            @Override
            public void onRelationDeleted2() {
            }

            @Override
            public void onChatSuccess() {
                // Hides progress, broadcasts the close action so every open instance of this
                // screen finishes, then finishes this one.
                SendInvitationActivity.this.hideProgress();
                Intent intent = new Intent("action_close_activity");
                BroadcastManager.getInstance(SendInvitationActivity.this).sendBroadcast(intent);
                finish();
            }

            @Override
            public void onCallStarted(User user) {
            }

            @Override
            public void onCallEnded() {
            }

            @Override
            public void showCallError() {
            }

            @Override
            public void onFlagChanged(boolean enabled) {
            }

            @Override
            public void onBinderOpened(String id, UserBinder binder, User user) {
            }
        });
        // Called after attachUser and attachView so the result has a view to report to.
        peerPresenter.startChat(false);
    }

    private SendInvitationViewModel obtainViewModel() {
        // Scoped to this activity, so the same instance survives configuration changes and is the
        // one the send state listener reads.
        return new ViewModelProvider(this).get(SendInvitationViewModel.class);
    }
}

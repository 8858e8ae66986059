/*
 * Opens a settings screen for one UserBinder and runs the fragment flow behind it.
 * OpenChatSetting.openBinder builds the launch intent through ChatSettingActivity.createIntent,
 * which wraps the binder in a parcelable value object, and onCreate rebuilds the binder and a Room
 * reference from that extra. The settings fragment and the member list fragment report user
 * actions through two listener fields, which stack more fragments on the back stack, start the
 * reassign picker or open the contact picker. Picked contacts go through onContactsSelected,
 * startInvite and buildInviteRequest to sendInvites, which uses an interactor created lazily and
 * disconnected in onDestroy. A back-stack listener finishes the activity once only transient
 * fragments are left.
 */
package com.belrazo.mepsdk.domain;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import callback.Callback;
import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.Room;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;

import res.AnimRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.meet.BinderInteractor;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.flow2.ChatSearchRequest;

import app.contacts.ContactItem;

import app.conversation.ContactEmailFragment;
import conversation.ContactPicker;
import conversation.ContactPickerFragment;
import app.conversation.ConversationSettingsFragment;
import app.conversation.ConversationSettingsFragment2;
import app.conversation.ResendInvitationFragment;

import action.OpenAction;

import base.BaseActivity;

import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.SnackbarUtils;
import app.util.UserCapUtil;

import parcel.ParcelUtils;

import app.text.StringUtil;
import text.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the context used to start the settings activity and the timeline flag that is passed on as
 * an intent extra; the callback goes only to the superclass.
 */
public class OpenChatSetting extends OpenAction<UserBinder, Callback<Void>> {
    private Context context;
    /**
     * Sent to createIntent as "extra_is_from_timeline", and onCreate copies it into the settings
     * fragment's arguments as "extra_arg_is_from_timeline".
     */
    private boolean fromTimeline;

    public OpenChatSetting(Context context, Callback<Void> callback, boolean isFromTimeline) {
        super(callback);
        this.context = context;
        this.fromTimeline = isFromTimeline;
    }

    @Override
    public void openBinder(UserBinder binder) {
        Intent intent = ChatSettingActivity.createIntent(context, binder, fromTimeline);
        context.startActivity(intent);
    }

    /**
     * Implements ContactPicker.Callback so that the picker fragment it opens reports the chosen
     * contacts to onContactsSelected.
     */
    public static class ChatSettingActivity extends BaseActivity implements ContactPicker.Callback {

        /**
         * Tags are the fragments' simple class names. isTransientFragmentTag keeps the settings,
         * picker, member list and email tags, so resend fragments and untagged fragments count as
         * transient.
         */
        private static final String SETTINGS_TAG = ConversationSettingsFragment.class.getSimpleName();
        private static final String EMAIL_TAG = ContactEmailFragment.class.getSimpleName();
        private static final String MEMBER_LIST_TAG = ConversationSettingsFragment2.class.getSimpleName();
        private static final String CONTACT_PICKER_TAG = ContactPickerFragment.class.getSimpleName();
        private static final String RESEND_TAG = ResendInvitationFragment.class.getSimpleName();

        /**
         * Set in onCreate only when the "chat" extra unwraps to a UserBinderVO. openContactPicker
         * and startInvite read it without a null check.
         */
        private UserBinder binder;
        private ConversationSettingsFragment settingsFragment;
        private ContactPicker contactPicker;
        /**
         * A Room that carries only the binder's board id as its object id. Reassign calls and the
         * restriction check in sendInvites use it, and it stays null when no binder was restored.
         */
        Room binderRef;
        /**
         * Created on the first invite and reused for later invites. onDestroy disconnects it and
         * clears it, and sendInvites skips its work while it is null.
         */
        private RemoteApi memberController;
        /**
         * Registered in a field initializer, so registration happens while the activity is being
         * constructed, before it starts, as the Activity Result API requires.
         */
        private final ActivityResultLauncher<Intent> reassignLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        onReassignResult(result);
                    }
                });

        /**
         * Set by launchReassign before the picker opens. onReassignResult ignores results while it
         * is null, and only a successful reassign clears it, so a retry reuses the same member.
         */
        BinderMember selectedMember;

        /**
         * On every back-stack change this works on a copy of the manager's fragment list, leaving
         * out transient fragments. If nothing is left, the activity finishes. Otherwise, when more
         * remain than there are back-stack entries, it removes the topmost remaining fragment and,
         * when there is one below it, shows that one again.
         */
        private final FragmentManager.OnBackStackChangedListener backStackListener =
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // Transient entries are removed from a copy, which leaves the
                        // FragmentManager's own list untouched.
                        List<Fragment> fragments = new ArrayList<>(fragmentManager.getFragments());
                        Iterator<Fragment> iterator = fragments.iterator();
                        while (iterator.hasNext()) {
                            Fragment candidate = iterator.next();
                            if (isTransientFragmentTag(candidate.getTag())) {
                                iterator.remove();
                            }
                        }

                        int count = fragments.size();
                        if (count == 0) {
                            finish();
                        } else if (count > fragmentManager.getBackStackEntryCount()) {
                            // Only a fragment left over from a popped entry is taken away; the
                            // fragments of live back-stack entries stay.
                            Fragment fragment = fragments.get(count - 1);
                            // With a settings and a picker fragment left (count 2) but one
                            // back-stack entry, the picker at index 1 is removed and the settings
                            // fragment at index 0 is shown. With count 1 and no entries, the
                            // single fragment is removed and nothing else is shown.
                            if (count > 1) {
                                Fragment preFragment = fragments.get(count - 2);
                                fragmentManager.beginTransaction()
                                        .remove(fragment)
                                        .show(preFragment)
                                        .commit();
                            } else {
                                fragmentManager.beginTransaction()
                                        .remove(fragment)
                                        .commit();
                            }
                        }
                    }
                };

        /**
         * Handles actions from ConversationSettingsFragment. Each fragment it opens is added on
         * top of the current one with addToBackStack, so back navigation pops it off.
         */
        private final ConversationSettingsFragment.Listener settingsListener = new ConversationSettingsFragment.Listener() {

            @Override
            public void onMemberSelected(BinderMember member) {
                // Both model objects are copied into value objects and wrapped, because Bundle
                // arguments hold only parcelable or primitive data.
                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(binder);

                BinderMemberVO memberVO = new BinderMemberVO();
                memberVO.copyFrom(member);

                Bundle args = new Bundle();
                args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
                args.putParcelable("BinderMemberVO", ParcelUtils.wrap(memberVO));

                ResendInvitationFragment resendFragment = new ResendInvitationFragment();
                resendFragment.setArguments(args);

                // RESEND_TAG counts as transient, so the back-stack listener does not count this
                // fragment when it decides whether to finish.
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(IdRes.fragmentContainer, resendFragment, RESEND_TAG)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onShowMembers(UserBinder binder, List<BinderMember> binderMembers, boolean isOwner) {

                // Uses the binder passed by the fragment, not the activity's field. The list gets
                // memberListener so that its add, select and role events come back to this
                // activity.
                ConversationSettingsFragment2 memberListFragment =
                        ConversationSettingsFragment2.newInstance(binder, binderMembers, isOwner);
                memberListFragment.setListener(memberListener);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(IdRes.fragmentContainer, memberListFragment, MEMBER_LIST_TAG)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onLinkAction(String email) {
                ContactEmailFragment fragment = new ContactEmailFragment();

                Bundle bundle = new Bundle();
                bundle.putString("email", email);
                fragment.setArguments(bundle);

                // Only the email fragment gets custom animations, set for both entering and
                // popping.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(AnimRes.enter, AnimRes.exit, AnimRes.enter, AnimRes.exit)
                        .add(IdRes.fragmentContainer, fragment, EMAIL_TAG)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onBack() {
                // onBackPressed finishes the activity when one or no back-stack entry remains, and
                // otherwise pops the top fragment.
                onBackPressed();
            }

            @Override
            public void onAddMembers(List<BinderMember> members) {
                openContactPicker(members);
            }

            @Override
            public void onMemberChat(BinderMember member) {
                // Starts the same reassign picker that a role change in the member list starts.
                launchReassign(member);
            }

            @Override
            public void onAdminAction() {
                // Only shows a one-button dialog.
                showFeatureUnavailable();
            }

            @Override
            public void onRefresh() {
                // A refresh request closes the whole settings activity.
                finish();
            }
        };

        /**
         * Handles the member list fragment's events. Selecting a member delegates to
         * settingsListener.onMemberSelected, so both screens open the same resend fragment.
         */
        private final ConversationSettingsFragment2.MemberListener memberListener = new ConversationSettingsFragment2.MemberListener() {
            @Override
            public void onAddMembers(List<BinderMember> members) {
                openContactPicker(members);
            }

            @Override
            public void onMemberSelected(BinderMember member) {
                settingsListener.onMemberSelected(member);
            }

            @Override
            public void onMemberRoleChanged(BinderMember member) {
                launchReassign(member);
            }
        };

        /**
         * Puts each picked contact in one list. A User with a non-empty user id goes to userIds
         * and a Team with a non-empty team id goes to teamIds. Anything else, including a user or
         * team without an id, falls back to its email when that is not blank, and a contact with
         * neither is dropped. The lists are attached to the request before they are filled, so
         * every addition shows in the request. Example: a user "u1", a team with an empty id but
         * an email, and a contact with a blank email give userIds [u1], one email and nothing
         * else.
         */
        private ChatSearchRequest buildInviteRequest(List<ContactItem> contacts) {
            ChatSearchRequest request = new ChatSearchRequest();

            List<String> emails = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<String> teamIds = new ArrayList<>();
            List<String> federatedUserIds = new ArrayList<>();
            request.setEmails(emails);
            request.setUserIds(userIds);
            request.setTeamIds(teamIds);
            request.setExtraIds(federatedUserIds);
            for (ContactItem contactItem : contacts) {
                String objectId;
                // Check item type
                Object object = contactItem.getObject();
                if (object instanceof User) {
                    objectId = ((User) object).getUserId();
                    if (!StringUtil.isEmpty(objectId)) {
                        userIds.add(objectId);
                        continue;
                    }
                }
                if (object instanceof Team) {
                    objectId = ((Team) object).getTeamId();
                    if (!StringUtil.isEmpty(objectId)) {
                        teamIds.add(objectId);
                        continue;
                    }
                }

                if (!StringHelper.isBlank(contactItem.getEmail())) {
                    emails.add(contactItem.getEmail());
                }
            }
            return request;
        }

        static Intent createIntent(Context context, UserBinder binder, boolean isFromTimeline) {
            Intent intent = new Intent(context, ChatSettingActivity.class);
            // An Application context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed for
            // startActivity to work from it.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            // The binder goes through a parcelable value object under "chat", which is the key
            // onCreate reads back.
            intent.putExtra("chat", ParcelUtils.wrap(vo));
            intent.putExtra("extra_is_from_timeline", isFromTimeline);

            return intent;
        }

        /**
         * Returns false only for the four kept tags and true for every other tag. A null tag also
         * gives true, because equals(null) is false. Example: RESEND_TAG returns true.
         */
        private static boolean isTransientFragmentTag(String tag) {
            if (SETTINGS_TAG.equals(tag)) {
                return false;
            } else if (CONTACT_PICKER_TAG.equals(tag)) {
                return false;
            } else if (MEMBER_LIST_TAG.equals(tag)) {
                return false;
            }
            return !EMAIL_TAG.equals(tag);
        }

        private void onReassignResult(ActivityResult result) {
            Log.d("ChatSettingActivity", "mReassignActionLauncher result={}", result);
            // A result that arrives with no member selected is dropped.
            if (selectedMember == null)
                return;

            // The handler gets the board id and a fresh ReassignCallback, which receives the
            // chosen user id or an error code.
            BinderActionUtil.handleAssigneeResult(result, binderRef.getObjectId(),
                    new ReassignCallback(this));
        }

        private void openContactPicker(List<BinderMember> invitedMembers) {
            ContactPickerFragment fragment = new ContactPickerFragment();
            // commit() only schedules the transaction, so the arguments and callback set later in
            // this method are in place before the fragment is attached.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(IdRes.fragmentContainer, fragment, CONTACT_PICKER_TAG)
                    .addToBackStack(null)
                    .commit();

            Bundle bundle = new Bundle();
            // Members already invited are passed twice: as bare ids in EntityVOs under
            // "extra_invited_members", and as team or member value objects under
            // "initial_members". Both keys are left out for a null or empty list.
            if (invitedMembers != null && !invitedMembers.isEmpty()) {
                List<EntityVO> invitedMemberList = new ArrayList<>();
                List<Parcelable> parcelables = new ArrayList<>();
                for (BinderMember i : invitedMembers) {
                    // Every member, team or not, becomes a UserObjectVO carrying only its item id
                    // and object id.
                    EntityVO object = new UserObjectVO();
                    object.setItemId(i.getId());
                    object.setObjectId(i.getObjectId());
                    invitedMemberList.add(object);

                    if (i.isTeam()) {
                        UserTeamVO userTeamVO = UserTeamVO.from(i.getTeam());
                        parcelables.add(ParcelUtils.wrap(userTeamVO));
                    } else {
                        BinderMemberVO binderMemberVO = BinderMemberVO.from(i);
                        parcelables.add(ParcelUtils.wrap(binderMemberVO));
                    }
                }
                bundle.putParcelable("extra_invited_members", ParcelUtils.wrap(invitedMemberList));
                bundle.putParcelableArrayList("initial_members", new ArrayList<>(parcelables));
            }
            bundle.putInt("choiceMode", 1);
            int contactType;
            boolean isAST = SessionManager.getInstance().getCurrentUser().isServiceAccount();
            // A service account always gets 2, before the binder type is checked. Relation, inbox
            // and conversation binders get 5, and every other binder gets 15.
            if (isAST) {
                contactType = 2;
            } else if (binder.isRelation() || binder.isInbox() || binder.isConversation()) {
                contactType = 5;
            } else {
                contactType = 15;
            }

            bundle.putInt("contact_type", contactType);
            // invite_type is added only for binders where isBoardType100 is true.
            if (binder.isBoardType100()) {
                bundle.putInt("invite_type", 27);
            }
            fragment.setArguments(bundle);
            contactPicker = fragment;

            fragment.setCallback(this);
        }

        /**
         * The first call creates the interactor and sends only once it reports a state change,
         * after the binder details load. Later calls send at once. The listener sends the contacts
         * captured on that first call once, on the first state change it sees.
         */
        private void startInvite(final List<ContactItem> contacts) {
            if (memberController == null) {
                memberController = new BinderInteractor();
                memberController.addListener(new RemoteApi.EmptySyncListener() {
                    private boolean sent;

                    @Override
                    public void onStateChanged(boolean isConnected) {
                        if (sent) {
                            return;
                        }
                        sent = true;
                        sendInvites(buildInviteRequest(contacts));
                    }
                });
                // The listener is added before fetchItemDetails starts, so a state change caused
                // by that load reaches it.
                memberController.fetchItemDetails(binder, null);
            } else {
                sendInvites(buildInviteRequest(contacts));
            }
        }

        private void sendInvites(ChatSearchRequest request) {
            // Does nothing while memberController is null, for example after onDestroy has cleared
            // it.
            if (memberController != null) {
                memberController.uploadFile(request, 200, null, false, false, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        Log.d("ChatSettingActivity", "inviteMembers onCompleted");

                        // The activity skips the settings check and goes straight to the success
                        // path when the controller is gone or BinderUtil.isNotRestricted is false
                        // for binderRef.
                        if (memberController == null || !BinderUtil.isNotRestricted(binderRef)) {
                            handleInviteSuccess();
                            return;
                        }

                        memberController.fetchSettings(new ResultCallback<Map<String, Object>>() {
                            @Override
                            public void onSuccess(Map<String, Object> settings) {
                                // Check the board owner cap
                                boolean hasOwnerDelegate = false;
                                // A missing key leaves the flag false and leads to the success
                                // path. Only a true value shows the owner-cap message, which keeps
                                // the current screen instead of going back.
                                if (settings.containsKey("has_board_owner_delegate")) {
                                    hasOwnerDelegate = (Boolean) settings.get("has_board_owner_delegate");
                                    Log.i("ChatSettingActivity", "fetchOwnerCap: value={}", hasOwnerDelegate);
                                }

                                if (hasOwnerDelegate) {
                                    showOwnerCapDialog();
                                } else {
                                    handleInviteSuccess();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                // A failed settings fetch is still treated as a sent invite,
                                // because the invite call itself succeeded.
                                handleInviteSuccess();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        Log.e("ChatSettingActivity", "onError(), errorCode={}, message={}", errorCode, msg);
                        // Code 120 also shows the limit alert. Every error reaches
                        // handleInviteFailure, which only logs it, so the picker stays on screen.
                        if (errorCode == 120) {
                            UserCapUtil.showLimitAlert(ChatSettingActivity.this);
                        }
                        handleInviteFailure(errorCode, msg);
                    }
                });
            }
        }

        private void showFeatureUnavailable() {
            DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(this);
            builder.setTitle(StringRes.featureUnavailableTitle);
            builder.setMessage(StringRes.featureUnavailableMessage);
            builder.setPositiveButton(StringRes.okButton, this);
            showDialog(builder.build(), "feature_unavailable_dlg");
        }

        final void launchReassign(BinderMember member) {
            // The member is stored before launching, because onReassignResult and ReassignCallback
            // read it from the activity when the result comes back. binderRef must be non-null
            // here.
            selectedMember = member;
            Intent picker = BinderActionUtil.newReassignIntentForAssignee(this,
                    binderRef.getObjectId(), selectedMember, false, false);
            reassignLauncher.launch(picker);
        }

        /**
         * Receives the user id chosen in the picker and links the selected member's user id to it
         * through a new BinderInteractor for binderRef. Code 120 shows the limit alert. Any other
         * error shows a confirm dialog, with code 3000 passed as the network flag, and its button
         * relaunches the picker for the same member.
         */
        final class ReassignCallback implements ResultCallback<String> {
            final ChatSettingActivity activity;

            @Override
            public void onSuccess(String userId) {
                new BinderInteractor(binderRef).linkAccount(activity.selectedMember.getUserId(),
                        userId, new ReassignDoneCallback(this));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == 120) {
                    UserCapUtil.showLimitAlert(activity);
                } else {
                    showReassignError(errorCode == 3000);
                }
            }

            ReassignCallback(ChatSettingActivity activity) {
                this.activity = activity;
            }

            private void onRetryClicked(DialogInterface dialog, int which) {
                // selectedMember is still set here, because only a successful link clears it.
                activity.launchReassign(activity.selectedMember);
            }

            final void showReassignError(boolean isNetworkError) {
                final ReassignCallback callback = this;
                AndroidUtils.showConfirmDialog(activity, isNetworkError, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onRetryClicked(dialog, which);
                    }
                }, null);
            }

            /**
             * On success, clears the selection and shows a snackbar on the fragment container. On
             * error, reuses the outer error dialog, so a retry also relaunches the picker.
             */
            final class ReassignDoneCallback implements ResultCallback<Void> {
                final ReassignCallback reassignCallback;

                @Override
                public void onSuccess(Void v) {
                    reassignCallback.activity.selectedMember = null;
                    SnackbarUtils.showSnackbarRes(reassignCallback.activity.findViewById(IdRes.fragmentContainer), StringRes.reassignDone, -1);
                }

                ReassignDoneCallback(ReassignCallback callback) {
                    this.reassignCallback = callback;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    reassignCallback.showReassignError(errorCode == 3000);
                }
            }
        }

        private void handleInviteSuccess() {
            Log.i("ChatSettingActivity", "onInviteSentSuccess");
            // Pops the contact picker to go back to the screen below it, or finishes the activity
            // when one or no back-stack entry remains.
            onBackPressed();
        }

        @Override
        public void onContactsSelected(List<ContactItem> contacts, List<Object> object, int flags, Bundle data) {
            long usersMax = UserCapUtil.getBoardUsersMax();
            // flags is compared as a count against the board's user cap, and a cap of 0 means no
            // limit. Example: with a cap of 50, flags 60 shows the alert and nothing is sent; with
            // a cap of 0, the invite always goes ahead.
            if (flags > usersMax && usersMax != 0) {
                UserCapUtil.showBoardUsersLimitAlert(this, flags, usersMax, 0);
                return;
            }

            startInvite(contacts);
        }

        @Override
        public void onBackPressed() {
            FragmentManager fm = getSupportFragmentManager();
            // Example: with only the settings fragment on the stack (one entry), the activity
            // finishes instead of popping to an empty container.
            if (fm.getBackStackEntryCount() <= 1) {
                finish();
            } else {
                fm.popBackStack();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            super.setContentView(LayoutRes.activityChatSettings);

            FragmentManager fm = getSupportFragmentManager();
            // Removing the listener before adding it keeps it from being registered twice.
            fm.removeOnBackStackChangedListener(backStackListener);
            fm.addOnBackStackChangedListener(backStackListener);

            Parcelable b = null;
            if (getIntent() != null) {
                // The extra is copied into a new bundle under "user_binder". That bundle becomes
                // the settings fragment's arguments and is also read back here to rebuild the
                // binder. If the extra is missing, binder and binderRef stay null.
                b = getIntent().getParcelableExtra("chat");
            }
            Bundle bundle = new Bundle();
            if (b != null) {
                bundle.putParcelable("user_binder", b);
            }

            Object o = ParcelUtils.unwrap(bundle.getParcelable("user_binder"));
            if (o instanceof UserBinderVO) {
                binder = ((UserBinderVO) o).toUserBinder();
            }
            if (binder != null) {
                binderRef = new Room();
                binderRef.setObjectId(binder.getBoardId());
            }

            if (getIntent() != null) {
                bundle.putBoolean("extra_arg_is_from_timeline",
                        getIntent().getBooleanExtra("extra_is_from_timeline", false));
            }

            Fragment fragment = fm.findFragmentById(IdRes.fragmentContainer);
            // On a fresh start the container is empty, so the settings fragment is created. After
            // recreation the manager restores the fragments, but listeners set through setters are
            // not part of saved state and have to be reattached.
            if (fragment == null) {
                settingsFragment = new ConversationSettingsFragment();
                settingsFragment.setArguments(bundle);
                settingsFragment.setListener(settingsListener);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(IdRes.fragmentContainer, settingsFragment, SETTINGS_TAG)
                        .addToBackStack(null)
                        .commit();

            } else {
                if (fragment instanceof ContactPickerFragment) {
                    ((ContactPickerFragment) fragment).setCallback(this);
                } else if (fragment instanceof ConversationSettingsFragment) {
                    ((ConversationSettingsFragment) fragment).setListener(settingsListener);
                }
            }

            // Every restored picker, settings and member list fragment gets its listener back, not
            // only the one on top of the container.
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment candidate : fragments) {
                    if (candidate instanceof ContactPickerFragment) {
                        ((ContactPickerFragment) candidate).setCallback(this);
                    } else if (candidate instanceof ConversationSettingsFragment2) {
                        ((ConversationSettingsFragment2) candidate).setListener(memberListener);
                    } else if (candidate instanceof ConversationSettingsFragment) {
                        ((ConversationSettingsFragment) candidate).setListener(settingsListener);
                    }
                }
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Removes the back-stack listener and disconnects the invite interactor, so later
            // invite callbacks find memberController null.
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            if (memberController != null) {
                memberController.disconnect();
                memberController = null;
            }
        }

        private void showOwnerCapDialog() {
            // Shown in place of handleInviteSuccess, so the current screen stays open after the
            // invite.
            ActivityNavigator.showMessage(this, StringRes.ownerCapMessage);
        }

        private void handleInviteFailure(final int errorCode, final String msg) {
            // Only logs the failure and leaves the fragments as they are.
            Log.e("ChatSettingActivity", "onInviteSentFailed: errorCode={}, message={}", errorCode, msg);
        }

    }
}

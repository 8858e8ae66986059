/*
 * Shows a user's profile in a single container, choosing among several profile fragments based on
 * the launch extras and on whether user.isMyself2() holds. Each fragment is added with a tag and
 * pushed onto the back stack, and the listener fields open further fragments on top (edit, search,
 * account profile) or route close actions to onBackPressed. A back-stack listener keeps only the
 * tagged profile fragments in view: it shows the top one, hides the one beneath it, and finishes
 * the activity when none are left. Static builders wrap the user in a parcelable value object
 * under "user" and add option flags.
 */
package com.belrazo.mepsdk.profile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.meetsdk.Participant;

import app.model.Room;
import app.model.User;
import app.model.UserRelation;

import res.AnimRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.clientgroup.ClientGroupFragment;
import app.clientgroup.ToolbarFragment;

import profile.edit.ProfileEditFragment;

import app.editor.UserSearchFragment;

import base.BaseActivity;

import parcel.ParcelUtils;

import app.util.SnackbarUtils;

public class ProfileDetailsActivity extends BaseActivity {
    private static final String TAG = "ProfileDetailsActivity";
    /**
     * Each tag is the simple class name of its fragment, and isNotProfileTag matches against
     * exactly these six, so the back-stack listener ignores fragments added under any other tag.
     */
    private static final String TAG_USER_PROFILE = UserProfileFragment.class.getSimpleName();
    private static final String TAG_PROFILE_EDIT = ProfileEditFragment.class.getSimpleName();
    private static final String TAG_CLIENT_PROFILE = ClientProfileFragment.class.getSimpleName();
    private static final String TAG_USER_SEARCH = UserSearchFragment.class.getSimpleName();
    private static final String TAG_PROFILE = ProfileFragment.class.getSimpleName();
    private static final String TAG_PROFILE_DETAIL = ProfileDetailFragment.class.getSimpleName();
    /**
     * From the client account settings screen, opens the account ProfileFragment on top and wires
     * its actions to accountListener.
     */
    private final ClientProfileFragment.NavigationListener clientSettingsListener = new ClientProfileFragment.NavigationListener() {
        @Override
        public void onOpenProfile() {
            ProfileFragment profileFragment = ProfileFragment.newInstance(false, true);
            profileFragment.setActionListener(accountListener);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(IdRes.profile_container, profileFragment, TAG_PROFILE).addToBackStack(null).commit();
        }

        @Override
        public void onClose() {
            onBackPressed();
        }
    };
    /**
     * The floating action button of ProfileFragment opens the edit screen; navigating up goes
     * through the same back handling as the other close actions.
     */
    private final ProfileFragment.ActionListener accountListener = new ProfileFragment.ActionListener() {
        @Override
        public void onFabClick() {
            ProfileEditFragment profileEditFragment = new ProfileEditFragment();
            profileEditFragment.setCallback(editListener);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(IdRes.profile_container, profileEditFragment, TAG_PROFILE_EDIT).addToBackStack(null).commit();
        }

        @Override
        public void onNavigateUp() {
            onBackPressed();
        }
    };
    /**
     * The same enter and exit animations are given for both push and pop, so the fragments animate
     * alike in both directions.
     */
    private final UserProfileFragment.ProfileListener profileListener = new UserProfileFragment.ProfileListener() {
        @Override
        public void onEditProfile() {
            ProfileEditFragment profileEditFragment = new ProfileEditFragment();
            profileEditFragment.setCallback(editListener);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_enter, AnimRes.fragment_exit)
                    .add(IdRes.profile_container, profileEditFragment, TAG_PROFILE_EDIT).addToBackStack(null).commit();
        }

        @Override
        public void onOpenUserSearch() {
            UserSearchFragment userSearchFragment = new UserSearchFragment();
            userSearchFragment.setOnBackListener(infoListener);
            // The search screen receives the activity's launch extras as its arguments, including
            // the wrapped user and the visibility flags.
            userSearchFragment.setArguments(getIntent().getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_enter, AnimRes.fragment_exit)
                    .add(IdRes.profile_container, userSearchFragment, TAG_USER_SEARCH).addToBackStack(null).commit();
        }

        @Override
        public void onClose() {
            ProfileDetailsActivity.this.onBackPressed();
        }
    };
    private final ProfileEditFragment.Callback editListener = new ProfileEditFragment.Callback() {
        @Override
        public void onDone() {
            // If there is no content root, the confirmation is skipped; otherwise the
            // profile-updated message is shown with 0 as the duration argument.
            View view = findViewById(android.R.id.content);
            if (view == null) {
                return;
            }
            SnackbarUtils.showSnackbarRes(view, StringRes.profile_updated, 0);
        }

        @Override
        public void onClose() {
            onBackPressed();
        }
    };
    /**
     * Opens the same edit screen as profileListener, wired to the shared editListener.
     */
    private final ProfileDetailFragment.DetailListener passwordListener = new ProfileDetailFragment.DetailListener() {
        @Override
        public void onEditProfile() {
            ProfileEditFragment profileEditFragment = new ProfileEditFragment();
            profileEditFragment.setCallback(editListener);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_enter, AnimRes.fragment_exit)
                    .add(IdRes.profile_container, profileEditFragment, TAG_PROFILE_EDIT).addToBackStack(null).commit();
        }

        @Override
        public void onClose() {
            onBackPressed();
        }
    };
    private final UserSearchFragment.OnBackListener infoListener = new UserSearchFragment.OnBackListener() {
        @Override
        public void onBack() {
            onBackPressed();
        }
    };
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The listener works on a copy so that filtering out untagged fragments never touches
            // the manager's own list; the last remaining entry is treated as the top. For example,
            // with a user profile and an edit screen added, the edit screen is shown and the
            // profile hidden, and after a pop only the profile remains and is shown.
            List<Fragment> fragmentList = new ArrayList<>(fragmentManager.getFragments());
            Iterator<Fragment> it = fragmentList.iterator();
            while (it.hasNext()) {
                if (ProfileDetailsActivity.isNotProfileTag(it.next().getTag())) {
                    it.remove();
                }
            }
            int size = fragmentList.size();
            // When no tagged fragment remains, such as after the only profile fragment is popped,
            // the activity closes.
            if (size == 0) {
                finish();
            } else {
                Fragment last = fragmentList.get(size - 1);
                if (size > 1) {
                    // Only the fragment directly below the top is hidden; deeper ones stay hidden
                    // from when they were second from the top.
                    fragmentManager.beginTransaction().show(last).hide(fragmentList.get(size - 2)).commit();
                } else {
                    fragmentManager.beginTransaction().show(last).commit();
                }
            }
        }
    };

    private Fragment createClientAcctSettings() {
        Log.d(TAG, "createClientAcctSettings: ");
        ClientProfileFragment clientProfileFragment = new ClientProfileFragment();
        clientProfileFragment.setNavigationListener(clientSettingsListener);
        return clientProfileFragment;
    }

    /**
     * This fragment gets no listener, and onCreate adds it under TAG_CLIENT_PROFILE, so the
     * back-stack listener still counts it as a profile fragment.
     */
    private Fragment createInternalAcctSettings() {
        Log.d(TAG, "createInternalAcctSettings: ");
        return new ToolbarFragment();
    }

    public static Intent createIntent(Context context, User user) {
        Intent intent = new Intent(context, ProfileDetailsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        // A UserRelation is wrapped as a UserRelationVO so that onCreate can rebuild the relation
        // type; any other user is wrapped as a plain UserObjectVO.
        if (user instanceof UserRelation) {
            UserRelationVO userRelation = new UserRelationVO();
            userRelation.copyFrom((UserRelation) user);
            bundle.putParcelable("user", ParcelUtils.wrap(userRelation));
        } else {
            UserObjectVO userObject = new UserObjectVO();
            userObject.copyFrom(user);
            bundle.putParcelable("user", ParcelUtils.wrap(userObject));
        }
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent createIntent(Context context, User user, boolean hideChatMeet, boolean hideEditButton) {
        return createIntentWithBinder(context, user, null, hideChatMeet, hideEditButton);
    }

    public static Intent createIntentWithBinder(Context context, User user, Room binder, boolean hideChatMeet, boolean hideEditButton) {
        Intent intent = createIntent(context, user);
        // The binder is written only when one is given, and onCreate checks for the key before
        // unwrapping it.
        if (binder != null) {
            intent.putExtra("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binder)));
        }
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);
        return intent;
    }

    public static Intent createIntentWithVisibility(Context context, User user, boolean hideChatMeet, boolean hideEditButton) {
        // Writes the same extras as createIntentWithBinder with a null binder.
        Intent intent = createIntent(context, user);
        intent.putExtra("hide_chat_meet", hideChatMeet);
        intent.putExtra("hide_edit_button", hideEditButton);
        return intent;
    }

    /** A meet participant's profile (the person behind the participant). */
    public static Intent createIntentWithVisibility(Context context, Participant participant,
                                                    boolean hideChatMeet, boolean hideEditButton) {
        // A participant that is already a User is used directly; otherwise a User is built from
        // the participant's user id alone.
        User user = participant instanceof User ? (User) participant : new User(participant.getUserId(), null);
        return createIntentWithVisibility(context, user, hideChatMeet, hideEditButton);
    }

    public static Intent createAccountSettingsIntent(Context context, User user) {
        Intent intent = createIntent(context, user);
        // onCreate reads this only for the user's own profile, where it is checked after
        // from_account and show_external.
        intent.putExtra("account_settings", true);
        return intent;
    }

    public static Intent createExternalIntent(Context context, User user) {
        Intent intent = createIntent(context, user);
        intent.putExtra("show_external", true);
        return intent;
    }

    public static Intent createChangePasswordIntent(Context context, User user, boolean hideShowChangePassword) {
        Intent intent = createIntent(context, user);
        intent.putExtra("hide_change_password", hideShowChangePassword);
        // from_account wins over every other flag on the user's own profile and opens
        // ProfileDetailFragment directly.
        intent.putExtra("from_account", true);
        return intent;
    }

    /**
     * Returns false only for the six profile tags. A null tag, as on an untagged fragment, never
     * equals any of them and so counts as not a profile tag.
     */
    private static boolean isNotProfileTag(String tag) {
        if (TAG_USER_PROFILE.equals(tag)) {
            return false;
        } else if (TAG_CLIENT_PROFILE.equals(tag)) {
            return false;
        } else if (TAG_USER_SEARCH.equals(tag)) {
            return false;
        } else if (TAG_PROFILE_EDIT.equals(tag)) {
            return false;
        } else if (TAG_PROFILE_DETAIL.equals(tag)) {
            return false;
        } else if (TAG_PROFILE.equals(tag)) {
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With one entry or none, the activity finishes instead of popping, so the first profile
        // fragment is never popped to leave an empty container. For example, a count of 2 pops the
        // edit screen back to the profile, and a count of 1 closes the activity.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fragmentManager.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_profile_details);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Registered before the early returns below, so a restored activity also gets it;
        // onDestroy removes it again.
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        // Restored fragments still point at the previous activity's listener fields, so each known
        // type is rewired to this instance's listeners.
        List<Fragment> activeFragments = fragmentManager.getFragments();
        if (activeFragments != null && activeFragments.size() > 0) {
            for (Fragment fragment : activeFragments) {
                if (fragment instanceof ClientProfileFragment) {
                    ((ClientProfileFragment) fragment).setNavigationListener(clientSettingsListener);
                } else if (fragment instanceof ProfileEditFragment) {
                    ((ProfileEditFragment) fragment).setCallback(editListener);
                } else if (fragment instanceof UserSearchFragment) {
                    ((UserSearchFragment) fragment).setOnBackListener(infoListener);
                } else if (fragment instanceof UserProfileFragment) {
                    ((UserProfileFragment) fragment).setListener(profileListener);
                } else if (fragment instanceof ProfileDetailFragment) {
                    ((ProfileDetailFragment) fragment).setListener(passwordListener);
                } else if (fragment instanceof ClientGroupFragment) {
                    // no listener to rebind
                }
            }
        }

        int containerId = IdRes.profile_container;
        Fragment fragment = fragmentManager.findFragmentById(containerId);
        // A fragment already in the container means state was restored, so nothing new is added.
        if (fragment != null) {
            return;
        }
        Bundle bArgs = getIntent().getExtras();
        // Without a "user" extra the container stays empty and the back-stack listener never fires
        // to finish the activity.
        if (bArgs == null || !bArgs.containsKey("user")) {
            return;
        }

        Parcelable container = bArgs.getParcelable("user");
        Object obj = ParcelUtils.unwrap(container);
        if (obj == null) {
            return;
        }

        boolean fromExternal = bArgs.getBoolean("show_external", false);
        boolean accountSettings = bArgs.getBoolean("account_settings", false);
        User user;
        // Anything that is not a UserRelationVO is cast to UserObjectVO, so "user" has to hold one
        // of these two types.
        if (obj instanceof UserRelationVO) {
            user = ((UserRelationVO) obj).toUserRelation();
        } else {
            user = ((UserObjectVO) obj).toUserObject();
        }

        // For the user's own profile the checks run in a fixed order: from_account, show_external,
        // account_settings, isProfileDetailUser(), isClientUser(), and otherwise a
        // UserProfileFragment without a binder.
        if (user.isMyself2()) {
            boolean fromAccount = bArgs.getBoolean("from_account", false);
            if (fromAccount) {
                ProfileDetailFragment profileDetailFragment = ProfileDetailFragment.newInstance(false, true);
                profileDetailFragment.setListener(passwordListener);
                getSupportFragmentManager().beginTransaction().add(containerId, profileDetailFragment, TAG_PROFILE_DETAIL).addToBackStack(null).commit();
            } else {
                if (fromExternal) {
                    fragment = createClientAcctSettings();
                    getSupportFragmentManager().beginTransaction().add(containerId, fragment, TAG_CLIENT_PROFILE).addToBackStack(null).commit();

                } else if (accountSettings) {
                    // Client users get the client settings screen and all other users the toolbar
                    // screen; both go under the client profile tag.
                    if (user.isClientUser()) {
                        fragment = createClientAcctSettings();
                    } else {
                        fragment = createInternalAcctSettings();
                    }
                    getSupportFragmentManager().beginTransaction().add(containerId, fragment, TAG_CLIENT_PROFILE).addToBackStack(null).commit();

                } else if (user.isProfileDetailUser()) {
                    ProfileDetailFragment profileDetailFragment = ProfileDetailFragment.newOutsideInstance(true);
                    profileDetailFragment.setListener(passwordListener);
                    getSupportFragmentManager().beginTransaction().add(containerId, profileDetailFragment, TAG_PROFILE_DETAIL).addToBackStack(null).commit();

                } else if (user.isClientUser()) {
                    ProfileFragment profileFragment = ProfileFragment.newInstanceFromOutside(true);
                    profileFragment.setActionListener(accountListener);
                    getSupportFragmentManager().beginTransaction().add(containerId, profileFragment, TAG_PROFILE).addToBackStack(null).commit();

                } else {
                    boolean hideChatMeet = bArgs.getBoolean("hide_chat_meet", false);
                    boolean hideEditButton = bArgs.getBoolean("hide_edit_button", false);
                    // Unlike the other flags, this one defaults to true, so the change-password
                    // option stays hidden unless an intent explicitly puts false.
                    boolean hideShowChangePassword = bArgs.getBoolean("hide_change_password", true);
                    UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(user, null, hideChatMeet, hideEditButton, hideShowChangePassword);
                    userProfileFragment.setListener(profileListener);
                    getSupportFragmentManager().beginTransaction().add(containerId, userProfileFragment, TAG_USER_PROFILE).addToBackStack(null).commit();
                }
            }
        } else {
            // For any other user, the binder is unwrapped only when its key is present, and
            // binderObject stays null otherwise.
            boolean hideChatMeet = bArgs.getBoolean("hide_chat_meet", false);
            boolean hideEditButton = bArgs.getBoolean("hide_edit_button", false);
            boolean hideShowChangePassword = bArgs.getBoolean("hide_change_password", true);
            Room binderObject = null;
            if (bArgs.containsKey("BinderObjectVO")) {
                Parcelable bincontainer = bArgs.getParcelable("BinderObjectVO");
                BinderObjectVO binderObjectVO = (BinderObjectVO) ParcelUtils.unwrap(bincontainer);
                binderObject = binderObjectVO.toBinderObject();
            }
            UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(user, binderObject, hideChatMeet, hideEditButton, hideShowChangePassword);
            userProfileFragment.setListener(profileListener);
            getSupportFragmentManager().beginTransaction().add(containerId, userProfileFragment, TAG_USER_PROFILE).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener after super.onDestroy() stops it from acting on this activity's
        // fragment manager once the activity is destroyed.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }
}

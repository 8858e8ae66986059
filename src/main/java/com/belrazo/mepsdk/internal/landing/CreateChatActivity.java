/*
 * Runs the new-chat flow: a contacts page where tapping a contact creates a private chat, and a
 * member picker whose search text becomes the chat subject when Done is pressed. onCreate picks
 * the first page from the launching intent, and a back-stack listener rebuilds the toolbar menu
 * each time the top fragment changes, finishing the activity when the top is none of the three
 * contact pages. onCreateOptionsMenu wires the search view to the contacts page, or the Done
 * button to the picker. submitChat hands the subject and members to the presenter, which reports
 * failures through onError. A local "action_close_activity" broadcast closes the activity, and
 * contact-filter choices come back through a result launcher.
 */
package com.belrazo.mepsdk.internal.landing;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AppServices;
import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.links.InsetsHelper;
import app.links.ViewMargins;
import app.meet.SessionManager;
import app.model.UserBinder;
import app.contacts.ContactFilterFragment;
import app.contacts.ContactItem;
import app.util.UserCapUtil;

import base.BaseActivity;

import app.callback.CompletionListener;

import chat.CreateChatView;
import chat.CreateChatPresenter;
import chat.CreateChatPresenterImpl;

import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import contacts.NewChatContactsFragment;
import contacts.PageDismissListener;
import contacts.Attendee;
import contacts.GroupMemberPicker;
import contacts.ContactListFragment;
import contacts.ContactSearchFragment;

import java.util.ArrayList;
import java.util.List;

import privatechat.PrivateChatCreator;

public class CreateChatActivity extends BaseActivity implements CreateChatView, PageDismissListener, Attendee.Listener {
    private final static String TAG = CreateChatActivity.class.getSimpleName();

    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Set only when onCreate adds the contacts page; it stays null when the activity starts with
     * invited members, so every search and filter call checks it first.
     */
    private Attendee listFragment;
    /** The contact filter in use (ContactFilterFragment's values; 15 is none). */
    private int contactFilter = 15;
    /** The clients filter's choice: external users only (true) or all users. */
    private boolean externalClientsOnly;
    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires. A result is applied only when it is OK, carries data and
     * the contacts page exists; missing extras fall back to 15 and false.
     */
    private final ActivityResultLauncher<Intent> filterLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null && listFragment != null) {
                    contactFilter = result.getData().getIntExtra("contact_filter_type", 15);
                    externalClientsOnly = result.getData().getBooleanExtra("contact_filter_available_client", false);
                    listFragment.setContactFilter(contactFilter, externalClientsOnly);
                }
            });
    private CreateChatPresenter presenter;
    /**
     * The member picker, set on either path that adds a ContactListFragment; submitChat does
     * nothing while it is null.
     */
    private GroupMemberPicker inviteFragment;

    private Drawable navigationIcon;

    private MenuItem searchItem;
    /**
     * Mirrors the picker's search text, which is the chat subject: Done is enabled only while it
     * is non-blank, and a new picker receives it as its "data" argument. It is cleared when the
     * contacts page returns to the top and after each submit.
     */
    private String searchQuery = "";

    private Button doneButton;
    private View progressView;

    /**
     * Registered in onCreate and unregistered in onDestroy, both through LocalBroadcastManager, so
     * only in-process broadcasts reach it.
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
     * An Application context has no task of its own, so starting an activity from it needs
     * FLAG_ACTIVITY_NEW_TASK. The list must be an ArrayList because it is cast for
     * putParcelableArrayListExtra; the extra is always present, which makes onCreate take the
     * picker path.
     */
    public static Intent createIntent(Context context, List<ContactItem> list) {
        Intent intent = new Intent(context, CreateChatActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putParcelableArrayListExtra("extra_arg_invited_members", (ArrayList<ContactItem>) list);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onSaveInstanceState clears the bundle and then writes the result registry's state
        // straight into it, so it is read back here by hand; this keeps a pending filter result
        // deliverable after recreation.
        getActivityResultRegistry().onRestoreInstanceState(savedInstanceState);
        super.setContentView(LayoutRes.qc);

        IntentFilter filter = new IntentFilter("action_close_activity");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);

        toolbar = findViewById(IdRes.yx);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // the page's title is titleView's; the window's title (the app's name) stays off
            actionBar.setDisplayShowTitleEnabled(false);
        }

        titleView = toolbar.findViewById(IdRes.py);
        titleView.setText(StringRes.Fh);

        // Insets are observed only on Lollipop or later; the top inset becomes the toolbar's top
        // margin and the bottom inset the container's bottom margin.
        if (AndroidUtils.isLollipopOrLater()) {
            View container = findViewById(IdRes.dj);
            InsetsHelper.observeInsets(this, (top, bottom) -> applyInsets(container, top, bottom));
        }

        // Looked up before anything is added, so the contacts page is added only when the
        // container is empty.
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.dj);

        // With invited members the picker is the first and only back-stack entry, and listFragment
        // stays null. Popping that entry leaves the container empty, and the back-stack listener
        // then finishes the activity.
        if (getIntent() != null && getIntent().hasExtra("extra_arg_invited_members")) {
            Fragment f = ContactListFragment.newInstance(getIntent().getParcelableArrayListExtra("extra_arg_invited_members"));
            f.getArguments().putString("data", searchQuery);
            getSupportFragmentManager().beginTransaction()
                    .add(IdRes.dj, f, ContactListFragment.TAG)
                    .addToBackStack(NewChatContactsFragment.TAG)
                    .commit();
            inviteFragment = (ContactListFragment) f;
            // Each selection change copies the picker's search text into searchQuery and
            // re-evaluates the Done button.
            inviteFragment.setSelectionListener(new GroupMemberPicker.Listener() {
                @Override
                public void onSelectionChanged(boolean empty) {
                    searchQuery = inviteFragment.getSearchText();
                    updateDoneButton();
                }
            });
        } else if (fragment == null) {
            NewChatContactsFragment f = new NewChatContactsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(IdRes.dj, f);
            transaction.addToBackStack(NewChatContactsFragment.TAG);
            transaction.commit();
            // commit() runs asynchronously, so the listener is set on the instance directly rather
            // than after the fragment attaches.
            f.setListener(this);
            listFragment = f;
        }

        // Each change rebuilds the menu for whichever page is now on top; an empty container or
        // any other fragment ends the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.dj);
                if (fragment instanceof NewChatContactsFragment) {
                    invalidateOptionsMenu();
                    // Clearing here means a picker opened later from the contacts page starts with
                    // an empty subject.
                    searchQuery = "";
                } else if (fragment instanceof ContactSearchFragment) {
                    invalidateOptionsMenu();
                } else if (fragment instanceof ContactListFragment) {
                    invalidateOptionsMenu();
                } else {
                    finish();
                }
            }
        });

        // The presenter gets its view only after the first page is set up; onDestroy destroys it
        // and onDetachedFromWindow detaches the view.
        presenter = new CreateChatPresenterImpl();
        presenter.init(null);
        presenter.setView(this);
    }

    /**
     * Only the toolbar's top margin and the container's bottom margin change; the current values
     * of every other margin are read back and kept.
     */
    private void applyInsets(View container, int top, int bottom) {
        ViewMargins.setMargins(
                toolbar,
                ViewKt.getMarginLeft(toolbar),
                top,
                ViewKt.getMarginRight(toolbar),
                ViewKt.getMarginBottom(toolbar));
        ViewMargins.setMargins(
                container,
                ViewKt.getMarginLeft(container),
                ViewKt.getMarginTop(container),
                ViewKt.getMarginRight(container),
                bottom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // invalidateOptionsMenu calls this again on each page change, so the previous page's items
        // are removed before the new ones are added.
        menu.clear();
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.dj);
        if (fragment instanceof NewChatContactsFragment) {
            // Keeps the first icon seen, before it is replaced below, so later rebuilds do not
            // overwrite it with the replacement.
            if (navigationIcon == null)
                navigationIcon = toolbar.getNavigationIcon();
            toolbar.setNavigationIcon(ResourceIds.E1);
            titleView.setText(StringRes.Fh);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(MenuRes.Q, menu);
            // nothing in the first commit opens the contact filter: the contact list opens it here
            menu.add(0, IdRes.e2_contact_filter, 0, StringRes.users_filters);
            searchItem = menu.findItem(IdRes.Am);
            SearchView searchView = (SearchView) searchItem.getActionView();
            // The support library's search_plate view is the field's underline background;
            // removing it leaves the query field plain.
            View bg = searchView.findViewById(androidx.appcompat.R.id.search_plate);
            if (bg != null)
                bg.setBackground(null);
            searchView.setQueryHint(getString(StringRes.Om));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if (listFragment != null) {
                        listFragment.filter(query);
                    }
                    return true;
                }
            });

            searchItem.setChecked(true);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    if (listFragment != null)
                        listFragment.setSearchMode(true);
                    if (listFragment != null)
                        listFragment.setOverlayVisible(false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    if (listFragment != null)
                        listFragment.setSearchMode(false);
                    if (listFragment != null)
                        listFragment.setOverlayVisible(true);
                    return true;
                }
            });
        } else if (fragment instanceof ContactListFragment) {
            // The title depends on whether the current user is a client.
            titleView.setText(SessionManager.getInstance().getCurrentUser().isClient() ? StringRes.Uh : StringRes.Vh);
            toolbar.setNavigationIcon(ResourceIds.E1);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(MenuRes.B, menu);
            // The Done button and the progress view live inside this item's action view, so their
            // references are refreshed on each rebuild and updateDoneButton applies the current
            // searchQuery.
            MenuItem mi = menu.findItem(IdRes.om);
            doneButton = mi.getActionView().findViewById(IdRes.I3);
            progressView = mi.getActionView().findViewById(IdRes.Zq);
            doneButton.setText(StringRes.m5);
            doneButton.setOnClickListener(this::submitChat);
            updateDoneButton();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up behaves like back: it pops the top page, and popping the last one finishes the
        // activity through the back-stack listener.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == IdRes.e2_contact_filter) {
            // The current filter goes into the arguments so the filter screen opens on it; its
            // answer arrives in filterLauncher's callback.
            Bundle args = new Bundle();
            args.putInt("contact_filter_type", contactFilter);
            args.putBoolean("contact_filter_available_client", externalClientsOnly);
            filterLauncher.launch(ActivityNavigator.buildIntent(this,
                    MXStackActivity.class, ContactFilterFragment.class, args,
                    ContactFilterFragment.TAG));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Emptying the saved state, apart from the result registry's, means recreation runs the
        // fresh fragment setup in onCreate, with listeners attached, instead of restoring fragments.
        outState.clear();
        getActivityResultRegistry().onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void collapseActionView() {
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
    }

    /**
     * Codes 408 and 3000 share one dialog and any other code gets a generic one; both dialogs
     * restore the Done state when dismissed. Code 120 shows the limit alert instead, so the Done
     * button, the progress view and search are restored directly here.
     */
    @Override
    public void onError(int errCode, String errMsg) {
        switch (errCode) {
            case 408:
            case 3000:
                showErrorDialog(StringRes.fi, StringRes.Zj, StringRes.Ei);
                break;
            case 120:
                UserCapUtil.showLimitAlert(CreateChatActivity.this);
                doneButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                inviteFragment.setSearchEnabled(true);
                break;
            default:
                showErrorDialog(StringRes.Zn, StringRes.At, StringRes.Ei);
                break;
        }
    }

    @Override
    public void onContactSelected(ContactItem item) {
        // A null contact is ignored, so no request is started.
        if (item != null) {
            createPrivateChat(item);
        }
    }

    /**
     * Pushes the picker over the contacts page with the current searchQuery as its starting text;
     * back then pops it and the back-stack listener clears searchQuery.
     */
    @Override
    public void onCreateProjectClick(View view) {
        Fragment f = ContactListFragment.newInstance(null);
        ((ContactListFragment)f).getArguments().putString("data", searchQuery);
        getSupportFragmentManager().beginTransaction()
                .add(IdRes.dj, f, ContactListFragment.TAG)
                .addToBackStack(NewChatContactsFragment.TAG)
                .commit();
        inviteFragment = (ContactListFragment)f;
        inviteFragment.setSelectionListener(new GroupMemberPicker.Listener() {
            @Override
            public void onSelectionChanged(boolean empty) {
                searchQuery = inviteFragment.getSearchText();
                updateDoneButton();
            }
        });
    }

    public void onSocialClick(View view) {
        startActivity(CreateSocialChannelActivity.createIntent(this, null, false));
    }

    public void onInviteClientClick(View view) {
        startActivity(SendInvitationActivity.newOpenRelationChatIntent(this, FeatureFlags.isRelationChatEnabled()));
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        LoadingDialog.dismiss(this);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Opens the chosen existing binder and then closes this activity.
     */
    @Override
    public void onBinderSelected(UserBinder binder) {
        new OpenChat(this, null).openBinder(binder);
        finish();
    }

    /**
     * The loading dialog is shown before the request and hidden on both outcomes. On success the
     * activity finishes and the new binder opens by its id; on error the code is only logged and
     * the activity stays open.
     */
    private void createPrivateChat(ContactItem contact) {
        CompletionListener<String> listener = new CompletionListener<String>() {
            @Override
            public void onSuccess(String binderId) {
                Log.e(TAG, "CreatePrivateChat: success");
                LoadingDialog.hide();
                finish();
                AppServices.openBinderById(binderId, 0L, null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "CreatePrivateChat: errorCode={}, errorMsg={}", errCode, errMsg);
                LoadingDialog.hide();
            }
        };

        LoadingDialog.show(this);
        PrivateChatCreator creator = new PrivateChatCreator(listener);
        creator.create(contact.getId());
    }

    /**
     * The subject is trimmed, so "  Team  " becomes "Team", while a blank subject starts nothing.
     * During a request the Done button is hidden, progress shows and search is disabled until an
     * error restores them; searchQuery is cleared either way.
     */
    private void submitChat(View v) {
        if (inviteFragment == null) {
            return;
        }
        String subject = inviteFragment.getSearchText();
        if (!TextUtils.isEmpty(subject.trim())) {
            doneButton.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            inviteFragment.setSearchEnabled(false);
            List<ContactItem> list = inviteFragment.getSelectedMembers();
            presenter.createChat(subject.trim(), list);
        }
        searchQuery = "";
    }

    /**
     * Undoes submitChat's request-time changes so the user can edit the subject and try again.
     */
    private void onErrorDismiss(DialogInterface dialog, int which) {
        doneButton.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        inviteFragment.setSearchEnabled(true);
    }

    /**
     * Not cancelable, so the positive button is the only way out, and it always runs
     * onErrorDismiss to restore the Done state.
     */
    private void showErrorDialog(int title, int msg, int btnTxt) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnTxt, (dialog, which) -> onErrorDismiss(dialog, which))
                .setCancelable(false)
                .show();
    }

    /**
     * doneButton is null until the picker's menu has been built. Whitespace counts as empty, so "
     * " leaves Done disabled.
     */
    private void updateDoneButton() {
        if (doneButton != null) {
            doneButton.setEnabled(!TextUtils.isEmpty(searchQuery.trim()));
        }
    }
}

package com.belrazo.mepsdk.internal.landing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.actions.ActionOverviewFragment;
import app.core.AppContext;
import app.meet.SessionManager;
import app.meet2.MeetsFragment;
import app.model.UserBinder;
import app.workspace.ProjectViewModel;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileFragment;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;
import notifications.NotificationsFragment;
import overview.OverviewFragment;
import profile.edit.ProfileEditFragment;

/**
 * The landing screen reached after sign-in (LoginRouter waits for it to run queued tasks). It
 * hosts the home tabs: chats timeline, actions, meetings and profile. Each tab's fragment is
 * created once and kept; switching tabs shows one and hides the others.
 */
public class MainActivity extends AppCompatActivity {
    private static final String KEY_TAB = "current_tab";
    /** The tab to open on (a menu id of the bottom navigation). */
    public static final String EXTRA_TAB = "extra_tab";

    private BottomNavigationView bottomNav;
    private int currentTab;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_main);
        // the tab's title is main_title's; the action bar holds only the tab's menu items
        setSupportActionBar(findViewById(R.id.main_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        bottomNav = findViewById(R.id.main_bottom_nav);
        bottomNav.setOnItemSelectedListener(this::onTabSelected);
        findViewById(R.id.main_notifications).setOnClickListener(v -> BinderNavigator
                .showFragment(this, NotificationsFragment.class, null));
        findViewById(R.id.main_search).setOnClickListener(v -> new OpenGlobalSearch(this, null)
                .openBinder(null));
        // the signed-in user's account settings (ClientProfileFragment): accounts, team, archived chats
        findViewById(R.id.main_account).setOnClickListener(v -> startActivity(ProfileDetailsActivity
                .createExternalIntent(this, SessionManager.getInstance().getCurrentUser())));
        int tab = savedInstanceState != null ? savedInstanceState.getInt(KEY_TAB, R.id.tab_timeline)
                : getIntent().getIntExtra(EXTRA_TAB, R.id.tab_timeline);
        bottomNav.setSelectedItemId(tab);
        if (currentTab == 0) {
            showTab(tab);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TAB, currentTab);
    }

    private boolean onTabSelected(MenuItem item) {
        if (currentTab != 0 && item.getItemId() != currentTab) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        showTab(item.getItemId());
        return true;
    }

    private void showTab(int tabId) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "tab_" + tabId;
        Fragment target = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (f.getTag() != null && f.getTag().startsWith("tab_") && f != target) {
                ft.hide(f);
            }
        }
        if (target == null) {
            ft.add(R.id.main_container, createTabFragment(tabId), tag);
        } else {
            ft.show(target);
        }
        ft.commitNow();
        currentTab = tabId;
        TextView title = findViewById(R.id.main_title);
        title.setText(bottomNav.getMenu().findItem(tabId).getTitle());
        // under the Chats tab's title, the timeline's own header (its mode menu: all, meets, clients, teams, archived)
        ViewGroup headerBar = findViewById(R.id.main_title_header);
        Fragment shown = fm.findFragmentByTag(tag);
        boolean timeline = shown instanceof TimelineFragment;
        if (timeline && headerBar.getChildCount() == 0) {
            View header = ((TimelineFragment) shown).getOrCreateHeaderView(this);
            ((TextView) header.findViewById(R.id.actionBtn)).setText(title.getText());
            headerBar.addView(header);
        }
        headerBar.setVisibility(timeline ? View.VISIBLE : View.GONE);
        // the timeline's header reads the tab's title: it is not read twice
        title.setVisibility(timeline ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.main_toolbar).setVisibility(shown.hasOptionsMenu() ? View.VISIBLE : View.GONE);
    }

    /**
     * The Meetings tab schedules and calls for the user's primary project (the screen's
     * ProjectViewModel): the one marked primary, else her most recently active workspace.
     */
    private void openPrimaryProject() {
        ProjectViewModel projects = new ViewModelProvider(this).get(ProjectViewModel.class);
        projects.chooseProject();
        if (projects.getProject() != null) {
            return;
        }
        UserBinder latest = null;
        for (UserBinder b : AppContext.getInstance().getBinderManager().getBinders()) {
            if (b.isProject() && !b.isDeleted() && (latest == null || b.getLastFeedTimestamp() > latest.getLastFeedTimestamp())) {
                latest = b;
            }
        }
        if (latest != null) {
            projects.openPrimaryProject(latest);
        }
    }

    /**
     * The home tabs. The timeline, actions, meetings and profile tabs return their
     * home fragment here.
     */
    protected Fragment createTabFragment(int tabId) {
        if (tabId == R.id.tab_home) {
            return new OverviewFragment();
        }
        if (tabId == R.id.tab_timeline) {
            return TimelineFragment.newInstance(true, false);
        }
        if (tabId == R.id.tab_meetings) {
            openPrimaryProject();
            return new MeetsFragment();
        }
        if (tabId == R.id.tab_actions) {
            Fragment actions = new ActionOverviewFragment();
            Bundle args = new Bundle();
            args.putBoolean("arg_is_from_overview", true);
            actions.setArguments(args);
            return actions;
        }
        if (tabId == R.id.tab_profile) {
            ProfileFragment profile = ProfileFragment.newInstance(false, true);
            profile.setActionListener(new ProfileFragment.ActionListener() {
                @Override
                public void onNavigateUp() {
                }

                /** The edit button opens the profile editor over the tab, as ProfileDetailsActivity does. */
                @Override
                public void onFabClick() {
                    ProfileEditFragment edit = new ProfileEditFragment();
                    edit.setCallback(new ProfileEditFragment.Callback() {
                        @Override
                        public void onClose() {
                            getSupportFragmentManager().popBackStack();
                        }

                        @Override
                        public void onDone() {
                        }
                    });
                    getSupportFragmentManager().beginTransaction().add(R.id.main_container, edit).addToBackStack(null).commit();
                }
            });
            return profile;
        }
        return new EmptyTabFragment();
    }
}

/*
 * Shows one of two overview screens under a toolbar, chosen by an integer "type" extra. A type of
 * 0 hosts an OverviewFragment, and a type of 1 hosts an ActionOverviewFragment flagged as opened
 * from the overview. The two static builders set that extra, and onCreate adds a fragment only
 * when the container doesn't already hold one of the matching class, so a recreated activity keeps
 * the restored fragment. The toolbar navigation icon and the home menu item both close the screen.
 */
package com.belrazo.mepsdk.overview;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import app.config.IdRes;
import app.config.LayoutRes;

import app.actions.ActionOverviewFragment;

import overview.OverviewFragment;

import base.BaseActivity;

public class OverviewActivity extends BaseActivity {
    private MaterialToolbar toolbar;

    private void onNavigationClick(View v) {
        this.finish();
    }

    private static Intent createIntent(Context context, int typeCode) {
        Intent intent = new Intent(context, OverviewActivity.class);
        // Starting an activity from an application context requires a new task, so the flag is
        // added only in that case.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("type", typeCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_overview);

        Intent intent = getIntent();
        // Returning here skips all toolbar and fragment setup for an activity that has no launch
        // Intent.
        if (intent == null) {
            finish();
            return;
        }

        toolbar = findViewById(IdRes.toolbar);
        super.setSupportActionBar(toolbar);
        // The navigation icon finishes directly, while the home menu item below goes through
        // onBackPressed.
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(IdRes.app_bar_layout);
        // A missing extra gives -1, which matches neither case, so only the toolbar and an empty
        // container are shown.
        int typeCode = intent.getIntExtra("type", -1);
        int containerId = IdRes.overview_container;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(containerId);
        switch (typeCode) {
            case 0: {
                // A restored OverviewFragment is kept as is, which also skips setting the
                // lift-on-scroll target below.
                if ((fragment != null) && (fragment instanceof OverviewFragment)) {
                    break;
                }
                // The app bar lifts based on scrolling of the list with this id, which the new
                // fragment is expected to supply.
                appBarLayout.setLiftOnScrollTargetViewId(IdRes.overview_list);
                fragment = new OverviewFragment();
                fragmentManager.beginTransaction()
                        .add(containerId, fragment)
                        .commit();
            }
                break;

            case 1: {
                // A restored ActionOverviewFragment is likewise reused; any other or missing
                // fragment leads to a new one being added.
                if (fragment == null || !(fragment instanceof ActionOverviewFragment)) {
                    appBarLayout.setLiftOnScrollTargetViewId(IdRes.action_overview_list);
                    Bundle arg = new Bundle();
                    // The flag tells the fragment that it was opened from the overview screen.
                    arg.putBoolean("arg_is_from_overview", true);
                    fragment = new ActionOverviewFragment();
                    fragment.setArguments(arg);

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(containerId, fragment).commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * newIntent opens the action overview (type 1), and newDefaultIntent opens the general
     * overview (type 0).
     */
    public static Intent newIntent(Context context) {
        return createIntent(context, 1);
    }

    public static Intent newDefaultIntent(Context context) {
        return createIntent(context, 0);
    }
}

/*
 * Account screen that holds one fragment at a time in a single container. It opens on the
 * account-switch fragment and swaps in the edit fragment when the delete listener's onEditAccount
 * fires. Back presses are mapped so that edit returns to the switch list, while the switch list or
 * an empty container closes the activity. Both swaps use replace, so the container never holds
 * both fragments at once.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import accountdelete.AccountDeleteListener;
import base.BaseActivity;
import app.config.IdRes;
import app.config.LayoutRes;

public class AccountActivity extends BaseActivity implements AccountDeleteListener {

    public static void startAccountActivity(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onEditAccount() {
        FragmentManager fm = getSupportFragmentManager();
        EditAccountFragment fragment = EditAccountFragment.newInstance();
        // The tag lets the fragment be looked up by name later. The container itself is read back
        // by id in onBackPressed to decide where back goes.
        fm.beginTransaction().replace(IdRes.fragmentContainer, fragment, "EditAccountFragment").commit();
    }

    public void showSwitchAccountFragment() {
        FragmentManager fm = getSupportFragmentManager();
        SwitchAccountFragment fragment = SwitchAccountFragment.newInstance();
        fm.beginTransaction().replace(IdRes.fragmentContainer, fragment, "SwitchAccountFragment").commit();
    }

    /**
     * Back from the edit fragment returns to the switch list instead of closing. From the switch
     * fragment, or when no fragment is found, the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(IdRes.fragmentContainer);
        if (fragment instanceof SwitchAccountFragment) {
            super.onBackPressed();
        } else if (fragment instanceof EditAccountFragment) {
            showSwitchAccountFragment();
        } else {
            super.onBackPressed();
        }
    }

    /** The title bar's back arrow goes back as back does. */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.accountActivity);
        // Shows the up arrow, which onSupportNavigateUp routes into onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This also runs on recreation, so a fragment restored by super.onCreate is replaced with
        // a fresh switch fragment.
        showSwitchAccountFragment();
    }
}

/*
 * Helps the user find their portal URL using pages in one container: a retrieve page, a portal
 * details page and a list of portals. The details page reports loaded portals through its
 * listener, and that opens the list. Back from the retrieve page closes the activity. Back from
 * the list pops back to the retrieve page. Each page's tag is also its back-stack name, which the
 * pops rely on.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmelor.summitven.R;
import com.belrazo.mepsdk.profile.password.PortalDetailsFragment;

import java.util.ArrayList;
import java.util.List;

import base.AuthBaseActivity;

public class PortalUrlHelpActivity extends AuthBaseActivity implements OnBackPressedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal_url_help);

        // On recreation the fragment manager restores the pages, so the first page is only added
        // on a fresh start.
        if (savedInstanceState == null) {
            showRetrievePortalUrl();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent restarts the flow at the retrieve page.
        showRetrievePortalUrl();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof RetrievePortalUrlFragment) {
            finish();
        } else if (fragment instanceof YourPortalsFragment) {
            // Pops the list and anything above the retrieve entry, and leaves the retrieve page on
            // top.
            navigateToFragment("RetrievePortalUrlFragment");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When a retrieve page already exists, the whole back stack is cleared synchronously first. A
     * fresh retrieve page is then added, so after a restart the stack holds a single retrieve
     * entry.
     */
    @Override
    public void showRetrievePortalUrl() {
        FragmentManager fm = getSupportFragmentManager();
        fm.getBackStackEntryCount();
        Fragment fragment = fm.findFragmentByTag("RetrievePortalUrlFragment");
        FragmentTransaction ft = fm.beginTransaction();
        if (fragment != null) {
            clearFragmentBackStack();
        }

        fragment = RetrievePortalUrlFragment.Companion.newInstance();
        ft.add(R.id.fragment_container, fragment, "RetrievePortalUrlFragment")
                .addToBackStack("RetrievePortalUrlFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Adds the list only when none exists. It uses replace, so the current page leaves the
     * container. It uses plain commit, so it has to run before the activity state is saved.
     */
    public void showYourPortals(String email, boolean isSamlSSO, List<String> portals) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("YourPortalsFragment");
        if (fragment == null) {
            fragment = YourPortalsFragment.newInstance(email, isSamlSSO, new ArrayList<>(portals));
            fm.beginTransaction().replace(R.id.fragment_container, fragment, "YourPortalsFragment")
                    .addToBackStack("YourPortalsFragment")
                    .commit();
        }
    }

    @Override
    public void showPortalDetails(String email, String domain, boolean isSamlSSO) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = PortalDetailsFragment.TAG;
        Fragment fragment = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();

        if (fragment != null) {
            ft.remove(fragment);
        }

        fragment = PortalDetailsFragment.newInstance(email, domain, isSamlSSO, new PortalDetailsFragment.Listener() {
            @Override
            public void onPortalsLoaded(List<String> portals) {
                showYourPortals(email, isSamlSSO, portals);
            }
        });
        ft.add(R.id.fragment_container, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    private void navigateToFragment(String tag) {
        getSupportFragmentManager().popBackStack(tag, 0);
    }

    /**
     * Because each pop runs synchronously, the back stack is empty when the loop ends.
     */
    private void clearFragmentBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // The count is taken once, before the loop, and popBackStackImmediate is called that many times.
        for (int i = 0; i < count; i++) {
            fm.popBackStackImmediate();
        }
    }

    /**
     * Builds an explicit intent with no extras.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, PortalUrlHelpActivity.class);

        return intent;
    }
}

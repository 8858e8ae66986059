/*
 * Opens a support screen that hosts one contact-support fragment. start passes a tip-off flag in
 * the launching Intent, and onCreate reads it back (false if absent) and hands it to a new
 * fragment only when no fragment with the ContactSupportFragment tag is already attached.
 */
package com.belrazo.mepsdk.support;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.config.IdRes;
import app.config.LayoutRes;

import contact.ContactSupportFragment;

import base.BaseActivity;

public class SupportActivity extends BaseActivity {
    public static void start(Context context, boolean tipOffEnabled) {
        Intent intent = new Intent(context, SupportActivity.class);
        intent.putExtra("tip_off_enabled", tipOffEnabled);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.Z);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("ContactSupportFragment");
        boolean tip_off = false;
        Intent data = getIntent();
        if (data != null) {
            tip_off = getIntent().getBooleanExtra("tip_off_enabled", false);
        }
        // Only add the fragment when it is not restored already
        if (fragment == null) {
            fragment = ContactSupportFragment.newInstance(tip_off);
            // The tag added here is the one looked up above, so a recreated activity finds its
            // restored fragment instead of stacking a second one.
            fragmentManager.beginTransaction().add(IdRes.sc, fragment, "ContactSupportFragment").commit();
        }
    }
}

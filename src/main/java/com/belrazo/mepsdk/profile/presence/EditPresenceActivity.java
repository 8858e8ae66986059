package com.belrazo.mepsdk.profile.presence;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.editor.EditPresenceFragment;
import base.BaseActivity;

/**
 * Hosts EditPresenceFragment: index 0 opens the status list, 1 the out-of-office editor. Back
 * goes back through its screens first.
 */
public class EditPresenceActivity extends BaseActivity {

    public static void start(Context context, int fragmentIndex) {
        Intent intent = new Intent(context, EditPresenceActivity.class);
        intent.putExtra("fragment_index", fragmentIndex);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity keeps the fragment the manager brings back.
        if (savedInstanceState == null) {
            EditPresenceFragment fragment = new EditPresenceFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                    .setPrimaryNavigationFragment(fragment).commit();
        }
    }
}

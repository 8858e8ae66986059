package com.belrazo.mepsdk.waiting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.config.IdRes;
import app.config.LayoutRes;
import app.join.JoinMeetingData;
import app.model.UserBinder;
import app.waitingroom.WaitingRoomFragment;
import base.BaseActivity;

/** A guest waits here for the host to let them into the meet. */
public class WaitingRoomActivity extends BaseActivity {

    public static void start(Context context, JoinMeetingData data, UserBinder meet) {
        Intent intent = new Intent(context, WaitingRoomActivity.class);
        intent.putExtra("meet", meet);
        intent.putExtra("join_meeting_data", data);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.h_activity_waiting_room);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(IdRes.fragmentContainer, WaitingRoomFragment.Factory.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }

    /** Back asks before leaving the waiting room. */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
        if (fragment instanceof WaitingRoomFragment) {
            ((WaitingRoomFragment) fragment).requestLeave();
        } else {
            super.onBackPressed();
        }
    }
}

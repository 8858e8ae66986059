package com.belrazo.mepwl.anonymous;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.UserBinderVO;

import app.model.UserBinder;
import base.BaseActivity;
import login.InfoInputBeforeJoinMeetingFragment;
import parcel.ParcelUtils;

/**
 * Before a guest joins a meeting from its link: either the page that asks to sign in first (a
 * private meeting), or the form for the guest's name, email and, when the meeting has one, its
 * password.
 */
public class PreJoinMeetingActivity extends BaseActivity {
    private static final String EXTRA_JOIN = "join";

    /** The meeting needs a signed-in user: the page that leads to sign-in, back to the link after. */
    public static void start(Context context, String domain, Uri uri) {
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putParcelable("arg_uri", uri);
        launch(context, args, false);
    }

    /** The guest's form, for the meeting given by its entry or by its link. */
    public static void startJoin(Context context, String domain, Uri uri, UserBinder meet, boolean passwordEnabled,
                                 boolean waitingRoomEnabled) {
        Bundle args = new Bundle();
        args.putString("domain", domain);
        if (uri != null) {
            args.putParcelable("arg_uri", uri);
        }
        if (meet != null) {
            args.putParcelable("meet", ParcelUtils.wrap(UserBinderVO.fromUserBinder(meet)));
        }
        args.putBoolean("is_meeting_password_enabled", passwordEnabled);
        args.putBoolean("is_waiting_room_enabled", waitingRoomEnabled);
        launch(context, args, true);
    }

    private static void launch(Context context, Bundle args, boolean join) {
        Intent intent = new Intent(context, PreJoinMeetingActivity.class).putExtras(args).putExtra(EXTRA_JOIN, join);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Fragment page = getIntent().getBooleanExtra(EXTRA_JOIN, false)
                    ? InfoInputBeforeJoinMeetingFragment.newInstance() : GuideToLoginFragment.Companion.newInstance();
            Bundle args = new Bundle(getIntent().getExtras());
            args.remove(EXTRA_JOIN);
            page.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
        }
    }
}

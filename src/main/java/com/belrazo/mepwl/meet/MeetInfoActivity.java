package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.join.JoinMeetingData;
import app.model.UserBinder;
import app.util.BinderUtil;
import call.IncomingCallActivity;

/**
 * A meeting's details before joining it (opened from a meeting link, or when it can't be joined
 * yet): its topic and portal, and Join, enabled once the meeting can be joined. The guest's name,
 * email and password typed before come along in the JoinMeetingData.
 */
public class MeetInfoActivity extends AppCompatActivity {
    private static final String EXTRA_MEET = "meet";
    private static final String EXTRA_JOIN_DATA = "join_data";
    private static final String EXTRA_DOMAIN = "domain";

    public static void start(Activity activity, UserBinder meet, JoinMeetingData data, String domain) {
        if (activity == null || meet == null) {
            return;
        }
        Intent intent = new Intent(activity, MeetInfoActivity.class);
        intent.putExtra(EXTRA_MEET, meet);
        intent.putExtra(EXTRA_JOIN_DATA, data);
        intent.putExtra(EXTRA_DOMAIN, domain);
        activity.startActivity(intent);
    }

    private UserBinder meet;
    private JoinMeetingData joinData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_meet_info);
        meet = getIntent().getParcelableExtra(EXTRA_MEET);
        joinData = getIntent().getParcelableExtra(EXTRA_JOIN_DATA);
        String domain = getIntent().getStringExtra(EXTRA_DOMAIN);
        ((TextView) findViewById(IdRes.tv_meet_topic)).setText(meet != null ? meet.getName() : null);
        ((TextView) findViewById(IdRes.tv_meet_domain)).setText(domain);
        Button join = findViewById(IdRes.btn_join_meet);
        boolean joinable = meet != null && BinderUtil.canJoinBinderMeet(meet, BinderUtil.hasNoStartTime(meet), true);
        join.setEnabled(joinable);
        join.setOnClickListener(v -> joinMeet());
    }

    /** Joins with the key the guest came with, else the meeting's own. */
    private void joinMeet() {
        String key = joinData != null && !TextUtils.isEmpty(joinData.getSessionKey()) ? joinData.getSessionKey() : meet.getMeetSessionKey();
        LiveMeetManager.getInstance().joinMeet(key, new LiveMeetManager.MeetJoinCallback() {
            @Override
            public void onJoined(String sessionKey) {
                IncomingCallActivity.navigateToMeet(MeetInfoActivity.this);
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(MeetInfoActivity.this, StringRes.joinFailed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

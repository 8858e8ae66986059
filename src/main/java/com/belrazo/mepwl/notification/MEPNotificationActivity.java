package com.belrazo.mepwl.notification;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import app.common.PendingTask;
import android.text.TextUtils;

import app.core.ClientFactory;
import cn.ActivityResolver;

/**
 * Opened from a notification. With an account signed in, goes straight to what the notification
 * points at ("next_task_intent"), or to the landing screen; otherwise opens sign-in carrying it as
 * a pending task, so it opens after signing in. Shows nothing itself.
 */
public class MEPNotificationActivity extends AppCompatActivity {
    public static final String EXTRA_NEXT_TASK_INTENT = "next_task_intent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target = nextTask(getIntent());
        if (!TextUtils.isEmpty(ClientFactory.getApiClient().getSessionKey())) {
            startActivity(target != null ? target : new Intent(this, ActivityResolver.getActivityClass(ActivityResolver.LANDING)));
        } else {
            Intent login = new Intent(this, ActivityResolver.getActivityClass(ActivityResolver.LOGIN));
            if (target != null) {
                login.putExtra("pending_task", new PendingTask(target));
            }
            startActivity(login);
        }
        finish();
    }

    private static Intent nextTask(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(EXTRA_NEXT_TASK_INTENT, Intent.class);
        }
        Parcelable p = intent.getParcelableExtra(EXTRA_NEXT_TASK_INTENT);
        return p instanceof Intent ? (Intent) p : null;
    }
}

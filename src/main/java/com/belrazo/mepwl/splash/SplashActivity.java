package com.belrazo.mepwl.splash;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talmelor.summitven.R;

import android.text.TextUtils;

import app.core.ClientFactory;
import cn.ActivityResolver;

/**
 * The launcher. Shows the brand for the moment the app needs to start, then routes: to the
 * landing screen when an account is signed in (the core client holds its session), otherwise to sign-in
 * (OnBoardingActivity, whose first page offers Log In and Sign Up). Deep-link data and extras are handed on to the screen it opens.
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_splash);
        route();
    }

    private void route() {
        int target = isSignedIn() ? ActivityResolver.LANDING : ActivityResolver.LOGIN;
        Intent intent = new Intent(this, ActivityResolver.getActivityClass(target));
        Intent launch = getIntent();
        if (launch != null) {
            if (launch.getData() != null) {
                intent.setData(launch.getData());
            }
            if (launch.getExtras() != null) {
                intent.putExtras(launch.getExtras());
            }
        }
        startActivity(intent);
        finish();
    }

    /** An account is signed in when the core client holds its session. */
    private boolean isSignedIn() {
        return !TextUtils.isEmpty(ClientFactory.getApiClient().getSessionKey());
    }
}

/*
 * Splash screen shown while the user data for the chosen account loads, which then opens the main
 * window through FeatureFlags.openMepWindow. startLoadingActivity parcels the account into the
 * intent, and onCreate unwraps it to show the account logo or name under a loading message.
 * onStart checks SessionManager's load state: while loading, it registers userLoadListener and
 * waits for onUserLoadCompleted; otherwise it opens the window after a one-second delay. onStop
 * removes the listener and any pending delayed open, so leaving the screen cancels the hand-off
 * until the next onStart.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.AccountVO;
import com.belrazo.util.Log;

import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import meet.SessionInteractor;
import app.meet.SessionManager;
import app.model.Account;
import app.model.Room;
import base.BaseSimpleActivity;
import org.parceler.Parcels;

public class LoadingActivity extends BaseSimpleActivity {
    private static final String TAG = "LoadingAccountActivity";

    private ImageView logoView;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Created on the thread that builds the activity, the UI thread, so the delayed open runs
     * there. onStop clears every callback it holds.
     */
    private final Handler handler = new Handler();

    /**
     * Only onUserLoading and onUserLoadCompleted act, and the completion opens the main window.
     * The other session callbacks are ignored. The listener is registered in onStart only while
     * loading is in progress.
     */
    SessionInteractor.SessionListener userLoadListener = new SessionInteractor.SessionListener() {

        @Override
        public void onUserLoading() {
            Log.d(TAG, "onUserLoading()");
        }

        @Override
        public void onUserLoadCompleted() {
            Log.d(TAG, "onUserLoadCompleted()");
            FeatureFlags.openMepWindow(LoadingActivity.this);
        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onError() {

        }

        @Override
        public void onUpdate() {

        }

        @Override
        public void onMessage(Room room) {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onDisconnected() {

        }
    };

    /**
     * Started from an Application context there is no task to join, so FLAG_ACTIVITY_NEW_TASK is
     * added for startActivity to work. The account travels as a Parceler-wrapped AccountVO under
     * the "AccountVO" key that onCreate reads.
     */
    public static void startLoadingActivity(Context context, Account account) {
        Intent intent = new Intent(context, LoadingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        AccountVO accountVO = AccountVO.fromAccount(account);
        Parcelable wrappedAccountVO = Parcels.wrap(accountVO);
        intent.putExtra("AccountVO", wrappedAccountVO);
        context.startActivity(intent);
    }

    private void bindAccount(Account account) {
        String logoUrl;
        // Dark logos are only considered on API 29 (Q) and later. Below that, or when
        // shouldUseDarkLogo is false, the normal logo URL is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            AndroidUtils.shouldUseDarkLogo(this)) {
            logoUrl = account.getDarkLogoUrl();
        } else {
            logoUrl = account.getLogoUrl();
        }

        Log.d(TAG, "logoUrl={}", logoUrl);

        // The name is shown and the logo hidden first. So an empty URL, a failed load or a slow
        // load leaves the name visible, and the logo replaces it only when Glide delivers a
        // drawable.
        subtitleView.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.GONE);
        subtitleView.setText(account.getName());
        if (!TextUtils.isEmpty(logoUrl)) {
            Glide.with(this).load(logoUrl).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource,
                                                Transition<? super Drawable> transition) {
                        subtitleView.setVisibility(View.GONE);
                        logoView.setVisibility(View.VISIBLE);
                        logoView.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.loadingActivity);

        logoView = findViewById(IdRes.accountLogo);
        titleView = findViewById(IdRes.loadingText);
        subtitleView = findViewById(IdRes.accountName);

        Intent intent = getIntent();
        Parcelable wrappedAccountVO = intent.getParcelableExtra("AccountVO");
        AccountVO accountVO = (AccountVO) Parcels.unwrap(wrappedAccountVO);
        Log.d(TAG, "onCreate: accountVO={}", accountVO);
        // With no account in the intent, neither logo nor name is set and only the loading text
        // shows. An AccountVO that converts to a null account shows the fallback name string
        // instead.
        if (accountVO != null) {
            Account account = accountVO.toAccount();
            if (account != null) {
                bindAccount(account);
            } else {
                subtitleView.setText(StringRes.accountNameFallback);
            }
        }

        titleView.setText(StringRes.loadingMessage);
    }

    /**
     * Back is swallowed, so the user cannot leave this screen while loading.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionInteractor.LoadState loadStatus = SessionManager.getInstance().getLoadState();
        Log.d(TAG, "user load status: {}", loadStatus);
        // Any state other than LOADING skips the listener and opens the window after 1000 ms
        // instead.
        if (loadStatus == SessionInteractor.LoadState.LOADING) {
            SessionManager.getInstance().addListener(userLoadListener);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FeatureFlags.openMepWindow(LoadingActivity.this);
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing both the listener and the handler callbacks keeps a late load completion or the
        // delayed open from opening the window after the screen has stopped.
        SessionManager.getInstance().removeListener(userLoadListener);
        handler.removeCallbacksAndMessages(null);
    }
}

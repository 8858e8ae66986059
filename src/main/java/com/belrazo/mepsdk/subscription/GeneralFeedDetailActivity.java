package com.belrazo.mepsdk.subscription;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.MaterialToolbar;

import com.belrazo.binder.ui.util.AndroidUtils;

import app.config.IdRes;
import app.config.LayoutRes;

import app.links.InsetsHelper;
import app.links.ViewMargins;

import app.flows.GeneralFeed;

import base.BaseActivity;

public class GeneralFeedDetailActivity extends BaseActivity {

    private MaterialToolbar toolbar;

    public static Intent newIntent(Context context, GeneralFeed feed) {
        Intent intent = new Intent(context, GeneralFeedDetailActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("data", feed);
        return intent;
    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    private void applyInsets(View view, int topInset, int bottomInset) {
        int leftMargin = ViewKt.getMarginLeft(toolbar);
        int rightMargin = ViewKt.getMarginRight(toolbar);
        ViewMargins.setMargins(toolbar, leftMargin, topInset, rightMargin, ViewKt.getMarginBottom(toolbar));
        ViewMargins.setMargins(view, ViewKt.getMarginLeft(view), ViewKt.getMarginTop(view), ViewKt.getMarginRight(view), bottomInset);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.G);

        toolbar = (MaterialToolbar) findViewById(IdRes.yx);
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));
        if (AndroidUtils.isLollipopOrLater()) {
            View container = findViewById(IdRes.r8);
            InsetsHelper.observeInsets(this, (topInset, bottomInset) -> applyInsets(container, topInset, bottomInset));
        }

        if (getIntent() != null) {
            GeneralFeed feed = getIntent().getParcelableExtra("data");
            if (feed != null) {
                toolbar.setTitle(feed.getName());
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.r8);
            if (fragment == null) {
                fragment = SubscriptionDetailFragment.newInstance(feed);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(IdRes.r8, fragment);
                fragmentTransaction.commit();
            }
        }
    }

}

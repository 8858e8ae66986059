package com.belrazo.binder.ui.common;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.belrazo.util.Log;

import com.belrazo.binder.ui.util.ActivityNavigator;

import app.config.IdRes;
import base.BaseActivity;

/**
 * An activity that hosts one fragment named by its intent: the fragment's class name, its
 * arguments and its tag (ActivityNavigator.EXTRA_*). The fragment is added once; after a
 * re-creation the fragment manager restores it.
 */
public class MXStackActivity extends BaseActivity {

    private static final String TAG = "MXStackActivity";
    public static final String PRIMARY_TAG = "fragment_tag_primary";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldAdjustResize()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (shouldHideToolbar() && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(IdRes.mx_stack_container);
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (savedInstanceState == null) {
            addPrimaryFragment();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // the hosted screen's toolbar keeps its title: it, not the label, is the activity's title
        if (getSupportActionBar() != null) {
            setTitle(getSupportActionBar().getTitle());
        }
        super.onPostCreate(savedInstanceState);
    }

    private void addPrimaryFragment() {
        String className = getIntent().getStringExtra(ActivityNavigator.EXTRA_FRAGMENT);
        if (className == null) {
            Log.w(TAG, "addPrimaryFragment: no fragment in intent {}", getIntent());
            finish();
            return;
        }
        Bundle args = getIntent().getBundleExtra(ActivityNavigator.EXTRA_ARGS);
        FragmentFactory factory = getSupportFragmentManager().getFragmentFactory();
        Fragment fragment;
        try {
            fragment = factory.instantiate(getClassLoader(), className);
        } catch (Fragment.InstantiationException e) {
            // a screen this build does not have
            Log.w(TAG, "addPrimaryFragment: cannot open {}", className);
            finish();
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        String tag = getIntent().getStringExtra(ActivityNavigator.EXTRA_TAG);
        getSupportFragmentManager().beginTransaction()
                .add(IdRes.mx_stack_container, fragment, tag != null ? tag : PRIMARY_TAG)
                .commitNow();
    }

    /** The hosted fragment with tag, or the primary one when tag is the primary tag. */
    @Nullable
    public Fragment findFragment(String tag) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f == null && PRIMARY_TAG.equals(tag)) {
            f = getSupportFragmentManager().findFragmentById(IdRes.mx_stack_container);
        }
        return f;
    }

    /** Shows fragment over the current one, back-stacked under tag. */
    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(IdRes.mx_stack_container, fragment, tag)
                .addToBackStack(tag).commit();
    }

    /** Back to the previous fragment, or closes the screen at the first. */
    public void navigateBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    protected boolean shouldHideToolbar() {
        return false;
    }

    protected boolean shouldAdjustResize() {
        return false;
    }
}

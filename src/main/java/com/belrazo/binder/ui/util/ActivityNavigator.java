package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.config.FeatureFlags;
import app.config.StringRes;
import app.core.AppContext;
import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import base.ApplicationProvider;
import base.BaseActivity;
import dialog.AlertDialogBuilder;

/**
 * Starts screens and does the small view chores around them. A screen is usually a fragment
 * hosted by a stack activity (MXStackActivity): the intent names the fragment class, its
 * arguments and its tag (EXTRA_*). The single instance tracks the live activities, oldest first,
 * so callers can reach the top one or unwind the stack to a given screen.
 */
public final class ActivityNavigator implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityNavigator";

    public static final String EXTRA_FRAGMENT = "mx_stack_fragment_class";
    public static final String EXTRA_ARGS = "mx_stack_fragment_args";
    public static final String EXTRA_TAG = "mx_stack_fragment_tag";

    private static ActivityNavigator instance;

    private final List<WeakReference<Activity>> activities = new ArrayList<>();
    private Application application;

    private ActivityNavigator() {
    }

    /** The tracker, registered with the running Application the first time it is asked for. */
    public static synchronized ActivityNavigator getInstance() {
        if (instance == null) {
            instance = new ActivityNavigator();
        }
        // Registered again when the running Application is a new one (a restarted process).
        Application app = ApplicationProvider.getApplication();
        if (app != null && app != instance.application) {
            instance.application = app;
            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    // ---- activity stack ----

    private synchronized List<Activity> live() {
        List<Activity> out = new ArrayList<>();
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null) {
                activities.remove(i);
            } else {
                out.add(0, a);
            }
        }
        return out;
    }

    @Nullable
    public Activity getTopActivity() {
        List<Activity> list = live();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).isFinishing()) {
                return list.get(i);
            }
        }
        return null;
    }

    /** The live activity that was opened for url (its intent's data), or null. */
    @Nullable
    public Activity find(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        for (Activity a : live()) {
            Intent intent = a.getIntent();
            if (!a.isFinishing() && intent != null && url.equals(intent.getDataString())) {
                return a;
            }
        }
        return null;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return getTopActivity();
    }

    /** Finishes every live activity of class cls. */
    public void finishActivities(Class<?> cls) {
        for (Activity a : live()) {
            if (cls.isInstance(a)) {
                a.finish();
            }
        }
    }

    public void finishActivity(Class<?> cls) {
        finishActivities(cls);
    }

    /**
     * Finishes the activities above the newest one of class cls; true when one was found (then it
     * is on top), false when none is live (nothing is finished).
     */
    public boolean popTo(Class<?> cls) {
        List<Activity> list = live();
        int index = -1;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (cls.isInstance(list.get(i)) && !list.get(i).isFinishing()) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return false;
        }
        for (int i = list.size() - 1; i > index; i--) {
            list.get(i).finish();
        }
        return true;
    }

    public boolean popBackTo(Class<?> cls) {
        return popTo(cls);
    }

    /** Finishes the activities above target. */
    public void returnTo(Activity target) {
        List<Activity> list = live();
        int index = list.indexOf(target);
        if (index < 0) {
            return;
        }
        for (int i = list.size() - 1; i > index; i--) {
            list.get(i).finish();
        }
    }

    /** Leaves only cls: finishes every other activity, starting cls when none is live. */
    public void resetTo(Class<? extends Activity> cls) {
        boolean found = false;
        Activity top = getTopActivity();
        for (Activity a : live()) {
            if (cls.isInstance(a) && !found) {
                found = true;
            } else {
                a.finish();
            }
        }
        if (!found) {
            Context context = top != null ? top : ApplicationProvider.getContext();
            Intent intent = new Intent(context, cls);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    public synchronized void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        activities.add(new WeakReference<>(activity));
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        // The resumed activity is the top one, whatever order it was created in.
        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i).get() == activity) {
                activities.add(activities.remove(i));
                break;
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(@NonNull Activity activity) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a == null || a == activity) {
                activities.remove(i);
            }
        }
    }

    // ---- starting hosted fragments ----

    private static String nameOf(Object fragment) {
        if (fragment instanceof Class) {
            return ((Class<?>) fragment).getName();
        }
        return fragment == null ? null : fragment.toString();
    }

    /** The intent that opens activityClass hosting fragment (a class or a class name). */
    public static Intent buildIntent(Context context, Class<?> activityClass, Object fragment, Bundle args, String tag) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(EXTRA_FRAGMENT, nameOf(fragment));
        if (args != null) {
            intent.putExtra(EXTRA_ARGS, args);
        }
        if (tag != null) {
            intent.putExtra(EXTRA_TAG, tag);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void startFragment(Context context, Class<?> activityClass, Object fragment, Bundle args, String tag) {
        if (context == null) {
            Log.w(TAG, "startFragment: no context for {}", nameOf(fragment));
            return;
        }
        context.startActivity(buildIntent(context, activityClass, fragment, args, tag));
    }

    public static void startFragment(Context context, Class<?> activityClass, Object fragment, Bundle args) {
        startFragment(context, activityClass, fragment, args, null);
    }

    public static void startFragmentWithTag(Context context, Class<?> activityClass, Object fragment, Bundle args, String tag) {
        startFragment(context, activityClass, fragment, args, tag);
    }

    public static void startFragmentByName(Context context, Class<?> activityClass, String fragment, Bundle args, String tag) {
        startFragment(context, activityClass, fragment, args, tag);
    }

    public static void openFragment(Context context, Class<?> activityClass, Object fragment, Bundle args, String tag) {
        startFragment(context, activityClass, fragment, args, tag);
    }

    public static void showFragment(Context context, Class<?> activityClass, Object fragment, Bundle args, String tag) {
        startFragment(context, activityClass, fragment, args, tag);
    }

    public static void startPage(Context context, Class<?> activityClass, Object fragment, Bundle args, String tag) {
        startFragment(context, activityClass, fragment, args, tag);
    }

    /** Says a call could not be started. */
    public static void showStartCallError(Context context) {
        new AlertDialogBuilder(context)
                .setMessage(StringRes.call_start_failed)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /** Says what the team list shows. */
    public static void showInfoDialog(Context context) {
        new AlertDialogBuilder(context)
                .setMessage(StringRes.d_team_info_message)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    public static void startStackActivityWithTag(Context context, Class<?> activityClass, Object fragment, Bundle args, String tag) {
        startFragment(context, activityClass, fragment, args, tag);
    }

    public static void openStackFragment(Context context, Class<?> activityClass, Object fragment, Bundle args, String tag) {
        startFragment(context, activityClass, fragment, args, tag);
    }

    public static void openStackFragment(Context context, Class<?> activityClass, Object fragment, Bundle args) {
        startFragment(context, activityClass, fragment, args, null);
    }

    public static void startStackActivity(Context context, Class<?> activityClass, Object fragment, Bundle args) {
        startFragment(context, activityClass, fragment, args, null);
    }

    public static void openStackActivity(Context context, Class<?> activityClass, Object fragment, Bundle args) {
        startFragment(context, activityClass, fragment, args, null);
    }

    public static void openInStack(Context context, Class<?> activityClass, Object fragment, Bundle args) {
        startFragment(context, activityClass, fragment, args, null);
    }

    public static void navigate(Context context, Class<?> activityClass, Object fragment, Bundle args) {
        startFragment(context, activityClass, fragment, args, null);
    }

    public static void startFragmentActivity(Context context, Class<?> activityClass, Object fragment, Bundle args) {
        startFragment(context, activityClass, fragment, args, null);
    }

    /** Started from fragment when there is one (its onActivityResult gets the answer), else from the activity. */
    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass,
                                              Object target, Bundle args, String tag) {
        Intent intent = buildIntent(context, activityClass, target, args, tag);
        if (fragment != null && fragment.isAdded()) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (asActivity(context) != null) {
            asActivity(context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public static void startFragmentForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass,
                                              Object target, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, target, args, null);
    }

    public static void startFragmentForResult(Context context, Class<?> activityClass, Object target, Bundle args, int requestCode) {
        startFragmentForResult(context, null, requestCode, activityClass, target, args, null);
    }

    public static void startStackActivityForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass,
                                                   Object target, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, target, args, null);
    }

    public static void showFragmentForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass,
                                             Object target, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, target, args, null);
    }

    public static void startForResult(Context context, Fragment fragment, int requestCode, Class<?> activityClass,
                                      Object target, Bundle args) {
        startFragmentForResult(context, fragment, requestCode, activityClass, target, args, null);
    }

    /** Launched through launcher, whose callback gets the answer. */
    public static void startForResult(Context context, ActivityResultLauncher<Intent> launcher, Class<?> activityClass,
                                      Object target, Bundle args) {
        launcher.launch(buildIntent(context, activityClass, target, args, null));
    }

    public static void launchFragment(Context context, ActivityResultLauncher<Intent> launcher, Class<?> activityClass,
                                      Object target, Bundle args) {
        startForResult(context, launcher, activityClass, target, args);
    }

    public static void launchForResult(Context context, ActivityResultLauncher<Intent> launcher, Class<?> activityClass,
                                       Object target, Bundle args) {
        startForResult(context, launcher, activityClass, target, args);
    }

    /** Started for requestCode from activity; with forResult false it is a plain start. */
    public static void launchFragment(Activity activity, int requestCode, Class<?> activityClass, Object target, Bundle args,
                                      boolean forResult) {
        Intent intent = buildIntent(activity, activityClass, target, args, null);
        if (forResult) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    // ---- activities ----

    @Nullable
    public static Activity asActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void finish(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public static void finishActivity(Activity activity) {
        finish(activity);
    }

    public static void closeActivity(Activity activity) {
        finish(activity);
    }

    /** Goes back one screen: pops the fragment back stack, else closes the activity. */
    public static void navigateUp(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
                return;
            }
        }
        finish(activity);
    }

    public static void hideProgress(Activity activity) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideProgress();
        }
    }

    // ---- links ----

    /** Opens url in an app that views it; false when none can. */
    public static boolean openUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "openUri: nothing opens {}", uri);
            return false;
        }
    }

    public static boolean openUrl(Context context, URL url) {
        return url != null && openUrl(context, url.toString());
    }

    public static boolean openUrl(Context context, Uri url) {
        return openUrl(context, url.toString());
    }

    public static boolean openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        return openUri(context, Uri.parse(url));
    }

    /** Opens url; with finishCurrent the calling activity closes once the link is handed over. */
    public static boolean openUrl(Context context, String url, boolean finishCurrent) {
        boolean opened = openUrl(context, url);
        if (opened && finishCurrent) {
            finish(asActivity(context));
        }
        return opened;
    }

    public static boolean openLink(Context context, URL url) {
        return url != null && openLink(context, url.toString());
    }

    public static boolean openLink(Context context, String url) {
        return openUrl(context, url);
    }

    public static boolean openRecording(Context context, String url) {
        return openUrl(context, url);
    }

    /** The landing screen on its meetings tab. */
    public static void showMeetList() {
        Context context = AppContext.getContext();
        Intent intent = MainActivity.createIntent(context);
        intent.putExtra(MainActivity.EXTRA_TAB, com.talmelor.summitven.R.id.tab_meetings);
        context.startActivity(intent);
    }

    public static boolean launchZoom(Context context, String url, boolean finishCurrent) {
        return openUrl(context, url, finishCurrent);
    }

    public static boolean playVideo(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        // The app's own player screen plays it.
        Intent intent = new Intent(context, PlayerActivity.class).setAction(Intent.ACTION_VIEW);
        // a sound file plays as audio, anything else as video
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        intent.setDataAndType(uri, type != null && type.startsWith("audio/") ? type : "video/*");
        intent.putExtra("auto_close", false); // the player stays open at the file's end
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return openUri(context, uri);
        }
    }

    public static boolean canResolve(Context context, Intent intent) {
        return context != null && intent != null
                && !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // ---- messages ----

    public static void showToast(Context context, int resId) {
        if (context != null) {
            showToast(context, context.getString(resId));
        }
    }

    public static void showToast(Context context, CharSequence text) {
        if (context != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessage(Context context, CharSequence text) {
        showToast(context, text);
    }

    public static void showMessageRes(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showSuccessToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showErrorToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showInfoToast(Context context, CharSequence text) {
        showToast(context, text);
    }

    public static void showCustomToast(Context context, CharSequence text) {
        showToast(context, text);
    }

    /** A toast laid out as view. */
    public static void showCustomToast(Context context, View view) {
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    public static void showErrorMessage(Context context, CharSequence text) {
        showToast(context, text);
    }

    /** An alert with message and an OK button, on the activity of context. */
    public static void showAlert(Context context, CharSequence message) {
        Activity activity = asActivity(context);
        if (activity == null) {
            activity = getInstance().getTopActivity();
        }
        if (activity == null || activity.isFinishing()) {
            showToast(context, message);
            return;
        }
        new AlertDialogBuilder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Tells the user a call could not be started. */
    public static void showCallFailedDialog(Context context) {
        showMessageDialog(context, StringRes.call_failed);
    }

    public static void showMessageDialog(Context context, int resId) {
        if (context != null) {
            showAlert(context, context.getString(resId));
        }
    }

    // ---- keyboard ----

    public static void hideKeyboard(Context context, View view) {
        if (context == null) {
            return;
        }
        if (view == null) {
            Activity activity = asActivity(context);
            view = activity != null ? activity.getCurrentFocus() : null;
            if (view == null && activity != null) {
                view = activity.getWindow().getDecorView();
            }
        }
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Context context) {
        hideKeyboard(context, null);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void hideSoftKeyboard(Context context) {
        hideKeyboard(context, null);
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void dismissKeyboard(Context context) {
        hideKeyboard(context, null);
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Shows the keyboard for view after delayMs, once the view is laid out. */
    public static void showKeyboard(View view, Context context, long delayMs) {
        if (view != null) {
            view.postDelayed(() -> showKeyboard(context, view), delayMs);
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        showKeyboard(context, view);
    }

    public static void showSoftInput(Context context, View view) {
        showKeyboard(context, view);
    }

    // ---- device ----

    /** Shows a tapped image full screen, in a dialog a tap closes. */
    public static void openImage(Context context, ImageView source) {
        if (source == null || source.getDrawable() == null) {
            return;
        }
        Drawable.ConstantState state = source.getDrawable().getConstantState();
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView full = new ImageView(context);
        full.setScaleType(ImageView.ScaleType.FIT_CENTER);
        full.setImageDrawable(state != null ? state.newDrawable() : source.getDrawable());
        full.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(full);
        dialog.show();
    }

    public static void showImage(Context context, ImageView source) {
        openImage(context, source);
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static int dpToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /** Width and height of the screen, in pixels. */
    public static final class ScreenSize {
        public final float width;
        public final float height;

        ScreenSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public static ScreenSize getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new ScreenSize(dm.widthPixels, dm.heightPixels);
    }

    public static ScreenSize getDisplayMetrics(Context context) {
        return getScreenSize(context);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static boolean isSdCardAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(null) != null;
    }

    /** The portal's help pages, in the browser. */
    public static void showHelp(Context context) {
        if (context instanceof Activity) {
            FeatureFlags.showHelp((Activity) context, null);
        }
    }
}

/*
 * handleShareIntent is the single entry point: it ignores anything but SEND or SEND_MULTIPLE with
 * a non-null type, picks a path by MIME type, and lets the private helpers store URIs on
 * AppContext's share manager before launching the fragment in activity class 8. Plain text travels
 * as the extra_open_in_share_text argument; HTML is saved to a temporary cache file unless the
 * whole text is a web URL; other types and SEND_MULTIPLE need ShareConfig.isFileShareEnabled. When
 * nothing is handled, the text paths finish the activity and the other paths show an alert whose
 * OK finishes it.
 */
package share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Patterns;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.config.StringRes;

import app.core.AppContext;

import settings.ShareConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns inbound SEND and SEND_MULTIPLE intents into shared URIs on the share manager, or into a
 * text extra, and opens ShareTargetFragment.
 */
public class ShareIntentHandler {
    private static final String TAG = "i";

    /**
     * Wraps the single EXTRA_STREAM parcelable, cast to Uri, in a one-element list; returns false
     * when it is absent.
     */
    private static boolean handleSingleStream(Intent intent) {
        boolean handled = true;
        Parcelable parcelable = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (parcelable != null) {
            List<Uri> uris = new ArrayList<>(1);
            uris.add((Uri) parcelable);
            AppContext.getShareManager().setSharedUris(uris);
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Tries the stream list first and falls back to a single stream, so a SEND carrying one Uri is
     * also accepted.
     */
    private static boolean handleStreams(Intent intent) {
        ArrayList<Uri> parcelableArrayListExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (parcelableArrayListExtra != null) {
            AppContext.getShareManager().setSharedUris(parcelableArrayListExtra);
            return true;
        } else {
            return handleSingleStream(intent);
        }
    }

    /**
     * Accepts only a stream list, with no single-Uri fallback; the result is whether a list was
     * found.
     */
    private static boolean handleMultipleStreams(Intent intent) {
        ArrayList<Uri> parcelableArrayListExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (parcelableArrayListExtra != null) {
            AppContext.getShareManager().setSharedUris(parcelableArrayListExtra);
        }
        return parcelableArrayListExtra != null;
    }

    /**
     * Returns true after setting URIs in one of three ways: text matching Patterns.WEB_URL in full
     * becomes a parsed Uri; other non-empty text is written as UTF-8 to a temp file named share
     * plus suffix in the cache dir; null or empty text falls back to the streams. A write failure
     * leaves the list empty and returns false.
     */
    private static boolean handleTextShare(Context context, Intent intent, String suffix) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // matches() needs the entire string to be a URL, so text with words around a link is saved
        // as a file instead.
        if (text != null && Patterns.WEB_URL.matcher(text).matches()) {
            AppContext.getShareManager().setSharedUris(Arrays.asList(Uri.parse(text)));
            return true;
        }

        boolean handled = false;
        if (!TextUtils.isEmpty(text)) {
            List<Uri> uris = new ArrayList<>(1);
            try {
                File file = File.createTempFile("share", suffix, context.getCacheDir());
                FileUtilsCompat.write(file, text, "UTF-8");
                uris.add(Uri.fromFile(file));
            } catch (IOException ex) {
                Log.e(TAG, "Error when save text file.", ex);
            }

            if (!uris.isEmpty()) {
                AppContext.getShareManager().setSharedUris(uris);
                handled = true;
            }
        } else {
            handled = handleStreams(intent);
        }
        return handled;
    }

    public static void handleShareIntent(final Activity activity, int requestCode, Intent intent) {
        Log.d(TAG, "Share intent: " + intent);

        if (!isShareIntent(intent)) {
            return;
        }

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String value = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Plain text bypasses the share manager: it goes to the fragment as an argument
                // and any streams are ignored.
                if (!TextUtils.isEmpty(value)) {
                    Bundle extras = new Bundle();
                    extras.putString("extra_open_in_share_text", value);
                    ActivityNavigator.launchFragment(activity, requestCode,
                            BinderNavigator.getActivityClass(8), ShareTargetFragment.class.getName(), extras, true);
                } else {
                    boolean handled = handleStreams(intent);
                    if (handled) {
                        ActivityNavigator.launchFragment(activity, requestCode,
                                BinderNavigator.getActivityClass(8), ShareTargetFragment.class.getName(), null, true);
                    } else {
                        activity.finish();
                    }
                }
            } else if ("text/html".equals(type)) {
                boolean handled = handleTextShare(activity, intent, ".html");
                if (handled) {
                    ActivityNavigator.launchFragment(activity, requestCode,
                            BinderNavigator.getActivityClass(8), ShareTargetFragment.class.getName(), null, true);
                } else {
                    activity.finish();
                }
            } else {
                boolean handled = false;
                // Other MIME types need file sharing enabled; when it is disabled or no stream is
                // found, the unsupported alert is shown.
                if (ShareConfig.isFileShareEnabled()) {
                    handled = handleStreams(intent);
                    if (handled) {
                        ActivityNavigator.launchFragment(activity, requestCode,
                                BinderNavigator.getActivityClass(8), ShareTargetFragment.class.getName(), null, true);
                    }
                }
                if (!handled) {
                    showUnsupportedDialog(activity);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            boolean handled = false;
            if (ShareConfig.isFileShareEnabled()) {
                handled = handleMultipleStreams(intent);
                if (handled) {
                    ActivityNavigator.launchFragment(activity, requestCode,
                            BinderNavigator.getActivityClass(8), ShareTargetFragment.class.getName(), null, true);
                }
            }
            if (!handled) {
                showUnsupportedDialog(activity);
            }
        }
    }

    private static void showUnsupportedDialog(final Activity activity) {
        // The alert is built on the application context and finishes the activity only once
        // confirmed.
        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.unsupported_content_title), AppContext.getString(StringRes.unsupported_content),
                StringRes.OK, new MXAlertDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        activity.finish();
                    }
                });
    }

    private static boolean isShareIntent(Intent intent) {
        return intent != null && (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }

}

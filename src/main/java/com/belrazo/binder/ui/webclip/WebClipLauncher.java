package com.belrazo.binder.ui.webclip;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.config.StringRes;
import app.model.Attachment;
import app.model.UserBinder;
import util.ActivityTracker;

/**
 * The add-file menu's web clip: asks for the page's address over the screen in front, then clips
 * it into the binder (and folder) as a URL file through WebClipPresenter.
 */
public final class WebClipLauncher {
    private WebClipLauncher() {
    }

    public static void launch(UserBinder binder, Attachment folder) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (activity == null || binder == null) {
            return;
        }
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(StringRes.web_clip_hint);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(StringRes.web_clip)
                .setView(input)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.upload, (dialog, which) -> clip(binder, folder, input.getText().toString().trim()))
                .show();
    }

    /** Clips url into the binder; an address without a scheme is taken as https. */
    static void clip(UserBinder binder, Attachment folder, String url) {
        if (url.isEmpty()) {
            return;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        WebClipPresenter presenter = new WebClipPresenter();
        presenter.setBinder(binder);
        presenter.createUrlFile2(url, folder, url);
    }
}

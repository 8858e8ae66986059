/*
 * Hosts the web note editor without a toolbar and with resize for the keyboard, and guards the
 * back key against losing edits. On back, orientation is locked and the primary fragment is
 * checked. If it is dirty, a discard/cancel dialog decides: both buttons unlock orientation, but
 * only discard closes the editor. A clean fragment is closed at once. With no fragment,
 * orientation is simply unlocked.
 */
package com.belrazo.binder.ui.webnote;

import android.content.DialogInterface;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.config.StringRes;

import dialog.AlertDialogBuilder;

public class WebNoteActivity extends MXStackActivity {
    private static final String TAG = "WebNoteActivity";

    @Override
    protected boolean shouldHideToolbar() {
        return true;
    }

    @Override
    protected boolean shouldAdjustResize() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // lock orientation
        AndroidUtils.lockOrientation(true, this);

        // The editor fragment is found by the tag "fragment_tag_primary"; a null result skips
        // straight to unlocking.
        final WEditorFragment fragment = (WEditorFragment) findFragment("fragment_tag_primary");
        if (fragment != null) {
            // checkChanges runs before isDirty is read, so the flag is read after that check.
            fragment.checkChanges();
            if (fragment.isDirty) {
                Log.d(TAG, "The editor is dirty.");
                new AlertDialogBuilder(WebNoteActivity.this)
                        .setDialogMessage(StringRes.unsavedChanges)
                        .setPositiveButton(StringRes.discard, (dialogInterface, i) -> { onDiscardConfirmed(fragment, dialogInterface, i); })
                        .setNegativeButton(StringRes.cancel, (dialogInterface, i) -> { onDiscardCancelled(dialogInterface, i); })
                        .showDialog();
                // Orientation stays locked while the dialog is up; either button handler releases
                // it.
                return;
            }
            fragment.closeEditor();
        }
        AndroidUtils.lockOrientation(false, this);
    }

    private void onDiscardConfirmed(final WEditorFragment fragment, DialogInterface dialogInterface, int i) {
        AndroidUtils.lockOrientation(false, this);
        fragment.closeEditor();
    }

    private void onDiscardCancelled(DialogInterface dialogInterface, int i) {
        AndroidUtils.lockOrientation(false, this);
    }
}

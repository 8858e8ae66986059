package mvp;

import com.belrazo.binder.ui.common.DialogFragmentBase;

/** A screen that shows DialogFragmentBase dialogs and hears their buttons. */
public interface DialogHost {

    interface DialogListener {
        /** The dialog's positive button. */
        void onConfirmDialogResult(DialogFragmentBase dialogFragment);

        /** The dialog's negative button, or it was cancelled. */
        void onDialogCancel();
    }
}

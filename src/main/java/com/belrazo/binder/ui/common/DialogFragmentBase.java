package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import base.BaseActivity;
import base.BaseFragment;
import java.util.Date;
import listener.DateSelectCallback;

/**
 * An alert dialog kept in a DialogFragment, so it survives rotation. Its title, message and
 * buttons live in the arguments; the caller's extras ride along in the same bundle and are read
 * back through getArguments(). Button presses and dismissal are reported to a
 * BaseActivity.DialogListener: the one given to the builder, else the parent fragment or the
 * activity when they are listeners.
 */
public class DialogFragmentBase extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    /** A screen with date fields: picks a date for a field, and labels a date. */
    public interface DateSelectionListener {
        void selectDate(DateSelectCallback callback, String value);

        String formatDateLabel(Date date);
    }


    public static final String ARG_TITLE = "dlg_title";
    public static final String ARG_TITLE_RES = "dlg_title_res";
    public static final String ARG_MESSAGE = "dlg_message";
    public static final String ARG_MESSAGE_RES = "dlg_message_res";
    public static final String ARG_POSITIVE = "dlg_positive_res";
    public static final String ARG_POSITIVE_COLOR = "dlg_positive_color";
    public static final String ARG_NEGATIVE = "dlg_negative_res";
    public static final String ARG_NEUTRAL = "dlg_neutral_res";
    /** Button labels given as text rather than as string resources. */
    public static final String ARG_POSITIVE_TEXT = "dlg_positive_text";
    public static final String ARG_NEGATIVE_TEXT = "dlg_negative_text";
    public static final String ARG_NEUTRAL_TEXT = "dlg_neutral_text";
    public static final String ARG_CANCELABLE = "dlg_cancelable";

    private Object listener;
    /** The custom view the listening fragment gave the dialog (createDialogView), or null. */
    private View contentView;

    @Nullable
    public View getContentView() {
        return contentView;
    }

    /** A BaseActivity.DialogListener or a BaseActivity; others are ignored. */
    public void setListener(Object listener) {
        this.listener = listener;
    }

    @Nullable
    protected Object getListener() {
        if (listener instanceof BaseActivity.DialogListener || listener instanceof BaseActivity) {
            return listener;
        }
        Fragment parent = getParentFragment();
        if (parent instanceof BaseActivity.DialogListener) {
            return parent;
        }
        if (getActivity() instanceof BaseActivity) {
            return getActivity();
        }
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext());
        if (args.getInt(ARG_TITLE_RES) != 0) {
            b.setTitle(args.getInt(ARG_TITLE_RES));
        } else if (args.getCharSequence(ARG_TITLE) != null) {
            b.setTitle(args.getCharSequence(ARG_TITLE));
        }
        if (args.getInt(ARG_MESSAGE_RES) != 0) {
            b.setMessage(args.getInt(ARG_MESSAGE_RES));
        } else if (args.getCharSequence(ARG_MESSAGE) != null) {
            b.setMessage(args.getCharSequence(ARG_MESSAGE));
        }
        if (args.getInt(ARG_POSITIVE) != 0) {
            b.setPositiveButton(args.getInt(ARG_POSITIVE), this);
        } else if (args.getCharSequence(ARG_POSITIVE_TEXT) != null) {
            b.setPositiveButton(args.getCharSequence(ARG_POSITIVE_TEXT), this);
        }
        if (args.getInt(ARG_NEGATIVE) != 0) {
            b.setNegativeButton(args.getInt(ARG_NEGATIVE), this);
        } else if (args.getCharSequence(ARG_NEGATIVE_TEXT) != null) {
            b.setNegativeButton(args.getCharSequence(ARG_NEGATIVE_TEXT), this);
        }
        if (args.getInt(ARG_NEUTRAL) != 0) {
            b.setNeutralButton(args.getInt(ARG_NEUTRAL), this);
        } else if (args.getCharSequence(ARG_NEUTRAL_TEXT) != null) {
            b.setNeutralButton(args.getCharSequence(ARG_NEUTRAL_TEXT), this);
        }
        boolean cancelable = args.getBoolean(ARG_CANCELABLE, true);
        setCancelable(cancelable);
        Object owner = getListener();
        if (owner instanceof BaseFragment) {
            contentView = ((BaseFragment) owner).createDialogView(this);
            if (contentView != null) {
                b.setView(contentView);
            }
        }
        AlertDialog dialog = b.create();
        if (args.containsKey(ARG_POSITIVE_COLOR)) {
            final int color = args.getInt(ARG_POSITIVE_COLOR);
            dialog.setOnShowListener(d -> {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(color);
                }
            });
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        Object l = getListener();
        if (l instanceof BaseActivity.DialogListener) {
            ((BaseActivity.DialogListener) l).onPositiveButtonClick(this);
        } else if (l instanceof BaseActivity) {
            ((BaseActivity) l).onPositiveButtonClick(this);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Object l = getListener();
        if (l instanceof BaseActivity.DialogListener) {
            ((BaseActivity.DialogListener) l).onDialogDismissed(this);
        } else if (l instanceof BaseActivity) {
            ((BaseActivity) l).onDialogDismissed(this);
        }
    }

    @Nullable
    public Button getButton(int which) {
        Dialog d = getDialog();
        return d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : null;
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    @Nullable
    public ListView getListView() {
        Dialog d = getDialog();
        return d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
    }

    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        private Object listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(int resId) {
            args.putInt(ARG_TITLE_RES, resId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            args.remove(ARG_TITLE_RES);
            args.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(int resId) {
            args.putInt(ARG_MESSAGE_RES, resId);
            return this;
        }

        /** The text of the dialog's choice (which meets a recurring meet's action covers). */
        public Builder setOptionText(int resId) {
            return setMessage(resId);
        }

        public Builder setMessageRes(int resId) {
            return setMessage(resId);
        }

        public Builder setMessage(CharSequence message) {
            args.remove(ARG_MESSAGE_RES);
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(int resId) {
            args.putInt(ARG_POSITIVE, resId);
            return this;
        }

        /** Who hears the dialog cancelled (by back or a tap outside), as for its buttons. */
        public Builder setOnCancelListener(Object listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPositiveButton(int resId, Object listener) {
            this.listener = listener;
            return setPositiveButton(resId);
        }

        /** A positive button drawn in the given colour (a destructive action reads red). */
        public Builder setPositiveButton(int resId, Object listener, int color) {
            args.putInt(ARG_POSITIVE_COLOR, color);
            return setPositiveButton(resId, listener);
        }

        public Builder setColoredPositiveButton(int resId, Object listener, int color) {
            return setPositiveButton(resId, listener, color);
        }

        public Builder setDestructiveButton(int resId, Object listener, int color) {
            return setPositiveButton(resId, listener, color);
        }

        public Builder setPositiveButton(CharSequence text, Object listener) {
            this.listener = listener;
            args.remove(ARG_POSITIVE);
            args.putCharSequence(ARG_POSITIVE_TEXT, text);
            return this;
        }

        public Builder setNegativeButton(CharSequence text) {
            args.remove(ARG_NEGATIVE);
            args.putCharSequence(ARG_NEGATIVE_TEXT, text);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, Object listener) {
            if (listener != null) {
                this.listener = listener;
            }
            return setNegativeButton(text);
        }

        public Builder setNeutralButton(CharSequence text, Object listener) {
            if (listener != null) {
                this.listener = listener;
            }
            args.remove(ARG_NEUTRAL);
            args.putCharSequence(ARG_NEUTRAL_TEXT, text);
            return this;
        }

        public Builder setNegativeButton(int resId) {
            args.putInt(ARG_NEGATIVE, resId);
            return this;
        }

        public Builder setNegativeButton(int resId, Object listener) {
            if (listener != null) {
                this.listener = listener;
            }
            return setNegativeButton(resId);
        }

        public Builder setNeutralButton(int resId, Object listener) {
            if (listener != null) {
                this.listener = listener;
            }
            args.putInt(ARG_NEUTRAL, resId);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            args.putBoolean(ARG_CANCELABLE, cancelable);
            return this;
        }

        public Builder setListener(Object listener) {
            this.listener = listener;
            return this;
        }

        /** Caller values kept in the dialog's arguments, for the listener to read back. */
        public Builder setExtras(Bundle extras) {
            if (extras != null) {
                args.putAll(extras);
            }
            return this;
        }

        public Builder setArguments(Bundle extras) {
            return setExtras(extras);
        }

        public DialogFragmentBase build() {
            DialogFragmentBase fragment = new DialogFragmentBase();
            fragment.setArguments(new Bundle(args));
            fragment.setListener(listener);
            return fragment;
        }

        public DialogFragmentBase create() {
            return build();
        }

        public DialogFragmentBase show(FragmentManager fm, String tag) {
            DialogFragmentBase fragment = build();
            fragment.show(fm, tag);
            return fragment;
        }
    }
}

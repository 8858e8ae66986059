/*
 * Shows a Material alert dialog with a multi-line text field prefilled from the fragment
 * arguments, and hands the edited text to a listener when OK is pressed. newInstance stores the
 * starting text in the arguments, onCreateDialog builds the view from it, and setListener supplies
 * the receiver. Both buttons hide the keyboard before the dialog closes.
 */
package com.belrazo.binder.ui.chat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.util.ActivityNavigator;

import resources.R;

/**
 * Description dialog
 */
public class DescriptionDialog extends DialogFragment {
    /**
     * This listener is kept only in this field, not in the arguments, so a recreated dialog has
     * none until setListener is called again. While it is null, OK just closes the dialog.
     */
    private DescriptionListener listener;

    /**
     * @param description the description to initialize.
     * @return a new instance of {@link DescriptionDialog}
     */
    public static DescriptionDialog newInstance(String description) {
        DescriptionDialog descriptionDialog = new DescriptionDialog();
        Bundle args = new Bundle();
        // The text is stored in the arguments so onCreateDialog can read it back, including after
        // the fragment is recreated.
        args.putString("description", description);
        descriptionDialog.setArguments(args);

        return descriptionDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity ctx = getActivity();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.DESCRIPTION);

        LayoutInflater inflater = ctx.getLayoutInflater();
        // The view is inflated without a parent because the alert dialog supplies its container
        // through setView.
        @SuppressLint("InflateParams") View body = inflater.inflate(R.layout.dialog_description, null);
        final EditText editText = body.findViewById(R.id.et_description_text);
        editText.setMinLines(6);
        String description = getArguments().getString("description", "");
        editText.setText(description);
        // This moves the cursor to the end of the prefilled text. It is skipped for empty text,
        // where position 0 is already the end.
        if (!TextUtils.isEmpty(description)) {
            editText.setSelection(description.length());
        }

        builder.setView(body);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onDescriptionSaved(editText.getText().toString());
                }
                ActivityNavigator.hideKeyboard(getActivity(), editText);
            }
        });

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityNavigator.hideKeyboard(getActivity(), editText);
            }
        });

        return builder.create();
    }

    public void setListener(DescriptionListener listener) {
        this.listener = listener;
    }
}

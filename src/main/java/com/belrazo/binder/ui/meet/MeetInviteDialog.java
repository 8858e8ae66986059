/*
 * Shows a dialog pinned to the bottom of the screen, full width and 144 dp tall, with one message
 * text above either an approve panel or a content panel. onViewCreated finds the views and uses
 * the arguments Bundle to pick one of three show methods, and those methods do nothing if called
 * earlier. One click listener serves both buttons and the content panel, and a cancel is passed on
 * to an optional listener.
 */
package com.belrazo.binder.ui.meet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.AppContext;

import com.belrazo.binder.ui.util.ActivityNavigator;

public class MeetInviteDialog extends DialogFragment {
    private OnInviteDialogCancelListener cancelListener;
    private Button negativeButton;
    private LinearLayout contentPanel;
    private LinearLayout approvePanel;
    private TextView messageText;
    private Button positiveButton;
    private View.OnClickListener clickListener;

    public interface OnInviteDialogCancelListener {
        void onCancel();
    }

    public void showMessageWithSecondLine(String message1, String message2) {
        // messageText stays null until onViewCreated, so an earlier call changes nothing;
        // otherwise the content panel replaces the approve panel.
        if (messageText != null) {
            approvePanel.setVisibility(View.GONE);
            contentPanel.setVisibility(View.VISIBLE);
            messageText.setText(AppContext.formatString(StringRes.msg_ping_to_talk_description, message1, message2));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists only once the dialog is built, so gravity and size are set
        // here; requireDialog() throws if there is no dialog.
        requireDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ActivityNavigator.dpToPx(getContext(), 144.0f));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageText = (TextView) view.findViewById(IdRes.message_text);
        positiveButton = (Button) view.findViewById(IdRes.positive_button);
        negativeButton = (Button) view.findViewById(IdRes.negative_button);
        contentPanel = (LinearLayout) view.findViewById(IdRes.content_panel);
        approvePanel = (LinearLayout) view.findViewById(IdRes.approve_panel);

        final Bundle data = getArguments();
        if (data != null) {
            // Example: showApprove false with an empty or missing message2 takes the count path,
            // where getInt gives 0 if count is absent; a non-empty message2 takes the two-line
            // path.
            if (data.getBoolean("showApprove")) {
                showApproveMessage(data.getString("message"));
            } else {
                String message2 = data.getString("message2");
                if (TextUtils.isEmpty(message2)) {
                    showMessageWithCount(data.getString("message"), data.getInt("count"));
                } else {
                    showMessageWithSecondLine(data.getString("message"), message2);
                }
            }
        }

        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
        contentPanel.setOnClickListener(clickListener);
    }

    public void showApproveMessage(String user) {
        if (messageText != null) {
            // Uses the fragment's getString, which needs the fragment attached, unlike the other
            // two show methods.
            messageText.setText(getString(StringRes.msg_approve_request, user));
            approvePanel.setVisibility(View.VISIBLE);
            contentPanel.setVisibility(View.GONE);
        }
    }

    public void showMessageWithCount(String type, int count) {
        if (messageText != null) {
            approvePanel.setVisibility(View.GONE);
            contentPanel.setVisibility(View.VISIBLE);
            messageText.setText(AppContext.formatString(StringRes.msg_invite_count, type, Integer.valueOf(count)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.dialog_meet_invite, container, false);
    }
}

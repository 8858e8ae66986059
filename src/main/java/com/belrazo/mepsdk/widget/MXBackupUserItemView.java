package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.StringRes;
import app.model.User;
import app.util.UserNameUtil;

/** The backup user of someone out of office: the name, and an add button (shown on request) that adds them. */
public class MXBackupUserItemView extends LinearLayout {
    private final TextView nameView;
    private final Button addButton;
    /** Takes the backup user off; shown once a remove listener is set. */
    private final Button removeButton;
    private User user;

    public MXBackupUserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        nameView = new TextView(context);
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addButton = new Button(context);
        addButton.setText(android.R.string.ok);
        addButton.setVisibility(View.GONE);
        addView(addButton);
        removeButton = new Button(context);
        removeButton.setText(StringRes.remove);
        removeButton.setVisibility(View.GONE);
        addView(removeButton);
    }

    /** Shows user; hideAdd leaves the add button out. */
    public void setUser(User user, boolean hideAdd) {
        this.user = user;
        nameView.setText(user == null ? "" : UserNameUtil.getDisplayName(user));
        addButton.setVisibility(user == null || hideAdd ? View.GONE : View.VISIBLE);
    }

    public User getUser() {
        return user;
    }

    public void setAddButtonOnClickListener(View.OnClickListener listener) {
        addButton.setOnClickListener(listener);
    }

    public void setRemoveButtonOnClickListener(View.OnClickListener listener) {
        removeButton.setOnClickListener(listener);
        removeButton.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }
}

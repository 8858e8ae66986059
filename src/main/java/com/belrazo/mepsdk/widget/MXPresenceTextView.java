package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.meet.PresenceApi;

/**
 * A person's presence in one line: a coloured dot for the status, the status name, and the
 * status message when there is one ("Busy - In a meeting"). An away person reads "Away"; extra
 * text of the status is appended in brackets.
 */
public class MXPresenceTextView extends AppCompatTextView {
    private int status = PresenceApi.STATUS_OFFLINE;

    public MXPresenceTextView(Context context) {
        super(context);
    }

    public MXPresenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXPresenceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getPresence() {
        return status;
    }

    /** Away is a flag of its own (under a status of 200): it reads in place of the status and message. */
    public void setPresence(int status, String message, boolean away) {
        show(status, away ? "Away" : statusName(status), away ? null : message, null);
    }

    public void setPresence(int status, String message, String extra) {
        show(status, statusName(status), message, extra);
    }

    private void show(int status, String name, String message, String extra) {
        this.status = status;
        StringBuilder text = new StringBuilder(name);
        if (!TextUtils.isEmpty(message)) {
            text.append(" - ").append(message);
        }
        if (!TextUtils.isEmpty(extra)) {
            text.append(" (").append(extra).append(')');
        }
        setText(text);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(statusColor(status));
        int size = Math.max(1, Math.round(getTextSize() * 0.6f));
        dot.setSize(size, size);
        setCompoundDrawablePadding(size / 2);
        setCompoundDrawablesRelativeWithIntrinsicBounds(dot, null, null, null);
    }

    static String statusName(int status) {
        switch (status) {
            case PresenceApi.STATUS_ONLINE:
                return "Available";
            case PresenceApi.STATUS_BUSY:
                return "Busy";
            case PresenceApi.STATUS_DND:
                return "Do not disturb";
            case PresenceApi.STATUS_OUT_OF_OFFICE:
                return "Out of office";
            default:
                return "Offline";
        }
    }

    static int statusColor(int status) {
        switch (status) {
            case PresenceApi.STATUS_ONLINE:
                return Color.rgb(0x2E, 0xB6, 0x5A);
            case PresenceApi.STATUS_BUSY:
                return Color.rgb(0xE0, 0x3E, 0x3E);
            case PresenceApi.STATUS_DND:
                return Color.rgb(0xF2, 0xB1, 0x1D);
            case PresenceApi.STATUS_OUT_OF_OFFICE:
                return Color.rgb(0x8A, 0x5C, 0xD6);
            default:
                return Color.GRAY;
        }
    }
}

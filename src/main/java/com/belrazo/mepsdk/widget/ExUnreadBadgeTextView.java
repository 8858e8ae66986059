package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A badge with the unread count of a chat: hidden at 0, the count up to 99, "99+" above.
 */
public class ExUnreadBadgeTextView extends AppCompatTextView {

    static final int MAX_SHOWN = 99;

    private int unreadCount;

    public ExUnreadBadgeTextView(Context context) {
        super(context);
    }

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExUnreadBadgeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUnreadCount(int count) {
        unreadCount = Math.max(count, 0);
        if (unreadCount == 0) {
            setText(null);
            setVisibility(View.GONE);
        } else {
            setText(unreadCount > MAX_SHOWN ? MAX_SHOWN + "+" : String.valueOf(unreadCount));
            setVisibility(View.VISIBLE);
        }
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}

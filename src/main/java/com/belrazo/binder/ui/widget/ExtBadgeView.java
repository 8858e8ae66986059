package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The badge over a toolbar action (the account menu's count): a BadgeView placed in a menu layout. */
public class ExtBadgeView extends BadgeView {
    public ExtBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

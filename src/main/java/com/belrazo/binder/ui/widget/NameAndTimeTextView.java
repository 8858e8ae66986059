package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/** "Name  time" on one line: the name in bold, the time after it in the regular weight. */
public class NameAndTimeTextView extends AppCompatTextView {

    public NameAndTimeTextView(Context context) {
        super(context);
    }

    public NameAndTimeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NameAndTimeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setNameAndTime(@Nullable CharSequence name, @Nullable CharSequence time) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!TextUtils.isEmpty(time)) {
            if (sb.length() > 0) {
                sb.append("  ");
            }
            sb.append(time);
        }
        setText(sb);
    }
}

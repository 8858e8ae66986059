package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import app.bbcode.BBCode;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.span.SpanEntity;
import app.text.LinkSpan;
import app.util.HighlightStyle;
import richtext.LinkInfo;
import span.ClickedSpan;
import theme.ThemeColors;

/** Message text view: a tap reaches the listener as a content click, a long press as a view long click. */
public class FlexibleRichTextView extends AppCompatTextView {
    public interface OnViewClickListener {
        boolean onViewLongClick(View view);

        default void onViewClick(View view) {
        }

        /** A tap on a block (a quote, a code block) of the text. */
        default void onBlockClick(View view) {
            onViewClick(view);
        }

        /** A tap on a link or mention span of the text. */
        default void onSpanClick(SpanEntity span) {
            onViewClick(null);
        }

        default void onImageClick(ImageView imageView) {
        }

        default void onBBCodeClick(BBCode bbCode) {
        }

        default void onContentClick(View view) {
        }

        /** A link or mention in the text was tapped. */
        default void onSpanClick(ClickedSpan span) {
        }

        /** A link of the text was tapped: a tapped span like any other. */
        default void onSpanClick(LinkSpan span) {
            onSpanClick((ClickedSpan) span);
        }

        /** A widget in the text (an embedded view) was tapped. */
        default void onWidgetClick(View widget) {
            onViewClick(widget);
        }

        /** The row the text is in was tapped. */
        default void onItemClick(View view) {
        }

        /** A link in the text was tapped. */
        default void onLinkClick(LinkInfo linkInfo) {
        }

        /** The view's own action (its menu) was asked for. */
        default void onViewAction(View view) {
        }
    }

    private boolean highlightMentionMe;
    private HighlightStyle highlightType = HighlightStyle.BRANDING_BACKGROUND;
    private boolean rootViewClickEnabled = true;

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        setOnClickListener(listener == null ? null : v -> {
            if (rootViewClickEnabled) {
                listener.onContentClick(v);
            }
        });
        setOnLongClickListener(listener == null ? null : listener::onViewLongClick);
    }

    /** Where asked for, mentions of the signed-in user in the text stand out. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (highlightMentionMe && text != null) {
            text = highlightMe(text);
        }
        super.setText(text, type);
    }

    /** "@Name" of the signed-in user, shown as the highlight type says. */
    private CharSequence highlightMe(CharSequence text) {
        BinderMember me = SessionManager.getInstance().getCurrentUser();
        String name = me == null ? null : me.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            return text;
        }
        SpannableString out = new SpannableString(text);
        String mention = "@" + name;
        for (int at = text.toString().indexOf(mention); at >= 0; at = text.toString().indexOf(mention, at + mention.length())) {
            Object style = highlightType == HighlightStyle.BOLD
                    ? new StyleSpan(Typeface.BOLD)
                    : new BackgroundColorSpan(ThemeColors.getInstance().getPrimaryColor() & 0x33FFFFFF);
            out.setSpan(style, at, at + mention.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /** The width the text is laid out in (the row's width less its margins). */
    public void setContentWidth(int width) {
        setMaxWidth(width);
    }

    public void setNeedHighLightMentionMe(boolean highlight) {
        highlightMentionMe = highlight;
    }

    public void setHighlightType(HighlightStyle type) {
        highlightType = type;
    }

    /** Links in the text open when tapped. */
    public void setLinkClickable(boolean clickable) {
        setLinksClickable(clickable);
        setMovementMethod(clickable ? LinkMovementMethod.getInstance() : null);
    }

    public void setImgClickable(boolean clickable) {
    }

    /** Whether a tap on the text (outside links) reaches the listener as a content click. */
    public void setRootViewClickEnabled(boolean enabled) {
        rootViewClickEnabled = enabled;
    }
}

package com.belrazo.binder.ui.widget;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

/**
 * Marks every occurrence of a search keyword in a text (case-insensitive) with the configured
 * colours and style, then puts the result into a TextView.
 * <p>
 * setStyle takes a Typeface style (0 = normal); setColor / setKeywordColor colour the keyword's
 * letters; setHighlightColor paints behind them.
 */
public class TextHighlighter {

    private int style = Typeface.NORMAL;
    private Integer keywordColor;
    private Integer highlightColor;

    private CharSequence result = "";

    public TextHighlighter setStyle(int style) {
        this.style = style;
        return this;
    }

    public TextHighlighter setColor(int color) {
        this.keywordColor = color;
        return this;
    }

    public TextHighlighter setKeywordColor(int color) {
        this.keywordColor = color;
        return this;
    }

    public TextHighlighter setHighlightColor(int color) {
        this.highlightColor = color;
        return this;
    }

    public TextHighlighter highlight(CharSequence text, String keyword) {
        return highlightMatches(text, keyword, true);
    }

    public TextHighlighter setText(CharSequence text, String keyword) {
        return highlightMatches(text, keyword, true);
    }

    /**
     * Marks each match of keyword in text; with ignoreCase false, only exact-case matches.
     */
    public TextHighlighter highlightMatches(CharSequence text, String keyword, boolean ignoreCase) {
        if (text == null) {
            text = "";
        }
        if (TextUtils.isEmpty(keyword)) {
            result = text;
            return this;
        }
        SpannableString spannable = new SpannableString(text);
        String haystack = text.toString();
        String needle = keyword;
        int from = 0;
        int index;
        while ((index = indexOf(haystack, needle, from, ignoreCase)) >= 0) {
            int end = index + needle.length();
            if (keywordColor != null) {
                spannable.setSpan(new ForegroundColorSpan(keywordColor), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (highlightColor != null) {
                spannable.setSpan(new BackgroundColorSpan(highlightColor), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (style != Typeface.NORMAL) {
                spannable.setSpan(new StyleSpan(style), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = end;
        }
        result = spannable;
        return this;
    }

    private static int indexOf(String haystack, String needle, int from, boolean ignoreCase) {
        for (int i = from; i <= haystack.length() - needle.length(); i++) {
            if (haystack.regionMatches(ignoreCase, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }

    public CharSequence getText() {
        return result;
    }

    public void applyTo(TextView view) {
        view.setText(result);
    }

    public void into(TextView view) {
        applyTo(view);
    }
}

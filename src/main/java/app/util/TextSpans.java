/*
 * Styles text in SpannableStringBuilders. One method appends a separator label in italic
 * sans-serif at a set size and color; the other lays an image over a marker already in the text.
 * Both change the builder passed in and return that same builder.
 */
package app.util;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;

import app.config.ColorRes2;
import app.config.DimenRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.core.AppContext;
import androidx.appcompat.content.res.AppCompatResources;

public class TextSpans {

    public static SpannableStringBuilder appendSeparator(SpannableStringBuilder builder) {
        final String seperator = " - " + AppContext.getString(StringRes.separator_label) + " ";

        // append returns the same builder, so the caller's builder gains the text. The span covers
        // only the added part: a 3-character builder and an 8-character separator give a span from
        // 3 to 11. Being inclusive at both ends, text later typed at either edge takes the style
        // too.
        SpannableStringBuilder newBuilder = builder.append(seperator);
        ColorStateList colorList = AppCompatResources.getColorStateList(AppContext.getContext(), ColorRes2.separator_text_color);
        newBuilder.setSpan(new TextAppearanceSpan("sans-serif", Typeface.ITALIC, AppContext.getContext().getResources().getDimensionPixelSize(DimenRes.separator_text_size), colorList, colorList),
                newBuilder.length() - seperator.length(), newBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return newBuilder;
    }

    public static SpannableStringBuilder addQuoteImage(SpannableStringBuilder builder) {
        // The image covers the first occurrence of the marker text, so the marker must already be
        // in the builder. Its characters stay in the text, but the image is drawn in their place.
        builder.setSpan(new ImageSpan(AppContext.getContext(), ResourceIds.quote_icon),
                builder.toString().indexOf("~!@#_QUOTE_TAG_~!@#"),
                builder.toString().indexOf("~!@#_QUOTE_TAG_~!@#") + "~!@#_QUOTE_TAG_~!@#".length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return builder;
    }
}

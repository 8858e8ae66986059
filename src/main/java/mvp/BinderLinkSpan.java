package mvp;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/** A tappable run of a chat hint ("3 more" ...) drawn in the given colour without underline. */
public class BinderLinkSpan extends ClickableSpan {
    public interface OnClick {
        void onClick(View widget, BinderLinkSpan link);
    }

    private final int color;
    private final OnClick onClick;

    public BinderLinkSpan(int color, OnClick onClick) {
        this.color = color;
        this.onClick = onClick;
    }

    @Override
    public void onClick(View widget) {
        if (onClick != null) onClick.onClick(widget, this);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}

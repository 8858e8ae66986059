package app.steps;

import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * Shows the status and policy line of an approval step: plain coloured text, or the text as a
 * chip on a rounded background. A null or empty text hides the view.
 */
public final class ApprovalHelper {
    private ApprovalHelper() {
    }

    public static void setStatusText(TextView view, String text, int color) {
        showText(view, text, color, 0);
    }

    public static void setStatusTextWithBackground(TextView view, String text, int color, int bgColor) {
        showText(view, text, color, bgColor);
    }

    public static void setPolicyText(TextView view, String text, int color) {
        showText(view, text, color, 0);
    }

    public static void setPolicyTextWithBackground(TextView view, String text, int color, int bgColor) {
        showText(view, text, color, bgColor);
    }

    public static void showStatus(TextView view, String text, int color) {
        showText(view, text, color, 0);
    }

    public static void showStatusStyled(TextView view, String text, int color, int bgColor) {
        showText(view, text, color, bgColor);
    }

    private static void showText(TextView view, String text, int color, int bgColor) {
        if (view == null) {
            return;
        }
        if (text == null || text.isEmpty()) {
            view.setVisibility(android.view.View.GONE);
            return;
        }
        view.setVisibility(android.view.View.VISIBLE);
        view.setText(text);
        if (color != 0) {
            view.setTextColor(color);
        }
        if (bgColor != 0) {
            float density = view.getResources().getDisplayMetrics().density;
            GradientDrawable chip = new GradientDrawable();
            chip.setColor(bgColor);
            chip.setCornerRadius(4 * density);
            view.setBackground(chip);
            int h = Math.round(6 * density);
            int v = Math.round(2 * density);
            view.setPadding(h, v, h, v);
        } else {
            view.setBackground(null);
        }
    }
}

package popup;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup placed next to a rectangle of the window (a selection, a tapped point): above it
 * (GRAVITY_TOP), below, left or right, centred on the rectangle along the other axis and kept
 * inside the window.
 */
public class AnchoredPopup extends PopupWindow {
    public static final int GRAVITY_LEFT = 1;
    public static final int GRAVITY_RIGHT = 2;
    public static final int GRAVITY_BOTTOM = 3;
    public static final int GRAVITY_TOP = 4;

    private int gravity = GRAVITY_TOP;
    private RectF anchorRect = new RectF();

    public AnchoredPopup(View contentView, int width, int height) {
        super(contentView, width, height);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }

    public AnchoredPopup setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public AnchoredPopup setAnchorRect(RectF rect) {
        this.anchorRect = new RectF(rect);
        return this;
    }

    public AnchoredPopup setBackgroundColor(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    public AnchoredPopup setAnimation(int animationStyle) {
        setAnimationStyle(animationStyle);
        return this;
    }

    public AnchoredPopup setTouchEnabled(boolean enabled) {
        setTouchable(enabled);
        setFocusable(enabled);
        return this;
    }

    /** Where the popup's top-left corner goes for a content of the given size inside the window. */
    public int[] computePosition(int contentWidth, int contentHeight, Rect window) {
        float x;
        float y;
        switch (gravity) {
            case GRAVITY_LEFT:
                x = anchorRect.left - contentWidth;
                y = anchorRect.centerY() - contentHeight / 2f;
                break;
            case GRAVITY_RIGHT:
                x = anchorRect.right;
                y = anchorRect.centerY() - contentHeight / 2f;
                break;
            case GRAVITY_BOTTOM:
                x = anchorRect.centerX() - contentWidth / 2f;
                y = anchorRect.bottom;
                break;
            default:
                x = anchorRect.centerX() - contentWidth / 2f;
                y = anchorRect.top - contentHeight;
                break;
        }
        x = Math.max(window.left, Math.min(x, window.right - contentWidth));
        y = Math.max(window.top, Math.min(y, window.bottom - contentHeight));
        return new int[]{Math.round(x), Math.round(y)};
    }

    public void show(View root) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Rect window = new Rect();
        root.getWindowVisibleDisplayFrame(window);
        if (window.isEmpty()) {
            window.set(0, 0, root.getWidth(), root.getHeight());
        }
        int[] pos = computePosition(content.getMeasuredWidth(), content.getMeasuredHeight(), window);
        showAtLocation(root, Gravity.TOP | Gravity.START, pos[0], pos[1]);
    }
}

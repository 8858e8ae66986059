package theme;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Named colour roles of the Material theme. resolve reads the role's attribute from the context's
 * theme, falling back to a neutral colour when the theme does not define it.
 */
public enum ColorToken {
    SURFACE(com.google.android.material.R.attr.colorSurface, 0xFFFFFFFF),
    SURFACE_1(com.google.android.material.R.attr.colorSurfaceContainerLow, 0xFFF7F8FA),
    SURFACE_2(com.google.android.material.R.attr.colorSurfaceContainer, 0xFFF1F3F6),
    ON_SURFACE(com.google.android.material.R.attr.colorOnSurface, 0xFF1F2A36),
    PRIMARY(androidx.appcompat.R.attr.colorPrimary, 0xFF1E5AA8);

    private final int attr;
    private final int fallback;

    ColorToken(int attr, int fallback) {
        this.attr = attr;
        this.fallback = fallback;
    }

    public int resolve(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}

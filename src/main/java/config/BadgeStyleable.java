package config;

import res.StyleableRes;

/** BadgeView's styleable attributes (declare-styleable BadgeView). */
public final class BadgeStyleable {

    public static final int[] ATTRIBUTES = StyleableRes.BadgeView;
    public static final int CORNER_RADIUS = StyleableRes.BadgeView_cornerRadius;

    private BadgeStyleable() {
    }
}

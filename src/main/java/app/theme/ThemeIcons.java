package app.theme;

import app.config.DrawableRes;

/** Icons that mark kinds of people in lists (the theme's art for them). */
public final class ThemeIcons {
    private ThemeIcons() {
    }

    /** Marks a placeholder person: a role or signer not yet bound to a real user. */
    public static int getPlaceholderIcon() {
        return DrawableRes.ic_placeholder_signer;
    }
}

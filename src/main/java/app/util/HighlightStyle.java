/*
 * Selects how MentionHighlighter marks a mention: a branding background with text colour, or a
 * bold medium typeface.
 */
package app.util;

public enum HighlightStyle {
    BRANDING_BACKGROUND,
    BOLD
}

package config;

/** What a chat's pages allow: editing and annotating, sharing, exporting, or only previewing. */
public class AnnotationConfig {
    public static final int FLAG_EDIT = 1;
    public static final int FLAG_SHARE = 2;
    public static final int FLAG_EXPORT = 4;
    public static final int FLAG_PREVIEW_ONLY = 8;

    private boolean editEnabled = true;
    private boolean shareEnabled = true;
    private boolean exportEnabled = true;
    private boolean previewOnly;
    /** Files and signatures older than this are out of the plan's history (0: none are). */
    private long earliestTime;

    public long getEarliestTime() {
        return earliestTime;
    }

    /** The camera may be used on pages (as isCameraAllowed). */
    public boolean isAvailable() {
        return isCameraAllowed();
    }

    /** Pages may be edited (as isEditFileAllowed). */
    public boolean isAllowed() {
        return isEditFileAllowed();
    }
    private boolean defaultColor = true;

    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }

    public void setShareEnabled(boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
    }

    public void setExportEnabled(boolean exportEnabled) {
        this.exportEnabled = exportEnabled;
    }

    public void setPreviewOnly(boolean previewOnly) {
        this.previewOnly = previewOnly;
    }

    /** The chat's own tabs (files, actions ...) are there unless it only previews. */
    public boolean isEnabled() {
        return !previewOnly;
    }

    public boolean isTabsVisible() {
        return !previewOnly;
    }

    /** The annotation tools show on a page. */
    public boolean isVisible() {
        return editEnabled && !previewOnly;
    }

    public boolean isEditFileAllowed() {
        return editEnabled && !previewOnly;
    }

    public boolean isCameraAllowed() {
        return editEnabled && !previewOnly;
    }

    /** Pages keep the org's default colours (colour-only feeds are hidden otherwise). */
    public boolean hasDefaultColor() {
        return defaultColor;
    }

    /** The settings as bits, to pass them on to another screen. */
    public int getFlags() {
        return (editEnabled ? FLAG_EDIT : 0) | (shareEnabled ? FLAG_SHARE : 0)
                | (exportEnabled ? FLAG_EXPORT : 0) | (previewOnly ? FLAG_PREVIEW_ONLY : 0);
    }

    /** The page view's mode: 0 to view only, 1 to annotate. */
    public int getMode() {
        return isVisible() ? 1 : 0;
    }
}

package tools;

/**
 * One annotation tool (pen, text, rectangle ...) by type number, whether it is turned on, and
 * the toolbar view that stands for it (set by the toolbar; -1 when none).
 */
public class ToolItem {
    private final int type;
    private boolean active;
    private int viewId = -1;

    public ToolItem(int type, boolean active) {
        this.type = type;
        this.active = active;
    }

    public int getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}

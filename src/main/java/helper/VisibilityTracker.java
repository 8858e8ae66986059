package helper;

/**
 * Whether a fragment is really on screen: resumed, not hidden (fragment transactions) and visible
 * to the user (pager tabs). Each of the three is set as it changes; isVisible needs all three.
 */
public class VisibilityTracker {

    private boolean resumed;
    private boolean hidden;
    private boolean userVisible = true;

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    public boolean isVisible() {
        return resumed && !hidden && userVisible;
    }
}

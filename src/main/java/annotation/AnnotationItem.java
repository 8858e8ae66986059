package annotation;

/** An annotation made on a page of the chat and its save state (0 saved, else still pending). */
public class AnnotationItem {
    private final String pageId;
    private int state;

    public AnnotationItem(String pageId, int state) {
        this.pageId = pageId;
        this.state = state;
    }

    public String getPageId() {
        return pageId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}

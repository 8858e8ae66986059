package flow;

/** One entry of the profile's quick links: a conversation or one feed of it. */
public class FlowItem {
    public static final int TYPE_CONVERSATION = 1;
    public static final int TYPE_FEED = 2;

    private final int type;
    private final String binderId;
    private final String feedId;
    private final String title;

    public FlowItem(int type, String binderId, String feedId, String title) {
        this.type = type;
        this.binderId = binderId;
        this.feedId = feedId;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getBinderId() {
        return binderId;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getTitle() {
        return title;
    }

    /** Same conversation and feed. */
    public String getKey() {
        return binderId + "/" + feedId;
    }
}

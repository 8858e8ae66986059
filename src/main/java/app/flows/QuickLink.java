package app.flows;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A link an organization pins for its people (a "quick link"): a title and address, shown in sort
 * order, for the platforms listed (none listed: every platform), with flags saying who sees it.
 * Read from the organization's settings or from a quick-link card posted in a conversation, whose
 * binder, feed and time it then carries.
 */
public class QuickLink {
    private String title;
    private String url;
    @SerializedName(value = "sort_order", alternate = {"sortOrder", "order"})
    private int sortOrder;
    private long timestamp;
    private int flags;
    private List<String> platforms;

    private transient String binderId;
    private transient String id;
    private transient long createdTime;
    private transient int type;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFlags() {
        return flags;
    }

    public List<String> getPlatforms() {
        return platforms;
    }

    public String getBinderId() {
        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /** 1: from a card in a conversation. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Plain mutable holder for one mention shown in the mentions list. The list fragment reads its
 * text and creation time to open the matching feed when the row is tapped. Every field starts as
 * null or zero until a setter fills it, and no setter checks its value.
 */
package app.mention;

import androidx.annotation.NonNull;

import app.model.BinderMember;
import app.model.Comment;

public class MentionItem {
    private String id;
    private String senderName;
    /**
     * the binder id
     */
    private String text;
    private BinderMember user;
    private Comment message;
    /**
     * Passed together with text to the feed navigation when this mention's row is clicked in the
     * list fragment.
     */
    private long createdTime;

    private long sortOrder;
    private long readTime;

    private long timestamp;

    public BinderMember getUser() {
        return user;
    }

    public Comment getMessage() {
        return message;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public String getText() {
        return text;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getId() {
        return id;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setUser(BinderMember user) {
        this.user = user;
    }

    public void setMessage(Comment message) {
        this.message = message;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Only id appears in the output, so two items that differ in any other field print the same
     * string.
     */
    @NonNull
    @Override
    public String toString() {
        return "BinderFeedWrapper{" +
                "id='" + id + '\'' +
                '}';
    }
}

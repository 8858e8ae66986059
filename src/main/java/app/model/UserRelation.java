package app.model;

public final class UserRelation extends User {

    public UserRelation(String itemId, String boardId) {
        super(itemId, boardId);
    }

    public int getGroupUserStatus() {
        return getInt("group_user_status");
    }

    public long getInvitedTime() {
        return getLong("invited_time");
    }

    /**
     * Status 40 is the only value treated as joined.
     */
    public boolean isGroupUserJoined() {
        return (getGroupUserStatus() == 40);
    }

    /**
     * A missing or non-numeric order number, null included, yields Integer.MAX_VALUE. Such entries
     * come after any numbered one in ascending order.
     */
    public int getOrderNumber() {
        int result = Integer.MAX_VALUE;

        try {
            result = Integer.parseInt(super.getString("order_number"));
        } catch (NumberFormatException e) {
            result = Integer.MAX_VALUE;
        }

        return result;
    }

    /** A relation the user removed (kept until the service drops it). */
    public boolean isRemoved() {
        return getBoolean("is_deleted");
    }

    /** The person's phone number, as the contact picker lists and searches it. */
    public String getNumber() {
        return getPhoneNumber();
    }

    /** When the relation was made. */
    public long getTimestamp() {
        return getCreatedTime();
    }

    /** The social channel (e.g. a messaging app) the person is reached through, if any. */
    public String getChannelId() {
        return getString("channel_id");
    }

    public int getRelationStatus() {
        return getInt("relation_status");
    }

    @Override
    public String toString() {
        return "UserRelation{" +
                "mItemId='" + itemId + '\'' +
                ", mUserId='" + getUserId() + '\'' +
                ", mStatus='" + getRelationStatus() + '\'' +
                '}';
    }
}

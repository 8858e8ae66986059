package app.model;

import app.user.BinderMapper;

public class Contact extends Item {

    public Contact() {
    }

    public Contact(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getBinderName() {
        return getString("binder_name");
    }

    public String getChannelId() {
        return getString("channel_id");
    }

    public String getDisplayName() {
        return getString("display_name");
    }

    /** The channel's live chat conversation (the user's entry of it), or null before there is one. */
    public UserBinder getMainBoard() {
        Object board = getValue("main_board");
        return board instanceof UserBinder ? (UserBinder) board
                : board == null ? null : BinderMapper.toBinder(String.valueOf(board));
    }

    /** A channel's sequence number: the last group of its id (00000000-0000-0000-0000-000000000042 is 42). */
    public long getSequence() {
        String id = getItemId();
        if (id == null) {
            return 0L;
        }
        try {
            return Long.parseLong(id.substring(id.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** A channel picked in a list's field reads its name there. */
    @Override
    public String toString() {
        return getDisplayName();
    }

    public String getName() {
        return getString("name");
    }

    public String getNumber() {
        return getString("number");
    }

    public long getTimestamp() {
        return getLong("timestamp");
    }

    public String getTitleField() {
        return getString("title_field");
    }

    public long getUserId() {
        return getLong("user_id");
    }

    public boolean isBotEnabled() {
        return getBoolean("is_bot_enabled");
    }

    public boolean isClosed() {
        return getBoolean("is_closed");
    }

    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    public boolean isReady() {
        return getBoolean("is_ready");
    }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    public void setBinder(Object value) {
        put("binder", value);
    }

    public void setListener(Object value) {
        put("listener", value);
    }

    public void setMainBoard(Object value) {
        put("main_board", value);
    }

    /** The session the contact is read in: its values are that session's user's (where the service keeps the user's channels). */
    public void setSessionId(String value) {
        put("session_id", value);
        setObjectId(getApiClient().getUserId());
    }
}

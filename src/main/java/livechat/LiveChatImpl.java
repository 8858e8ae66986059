/*
 * Mutable ChatItem that LiveChatManager creates and updates with a channel's name and status.
 */
package livechat;

import sdk.ChatItem;
import sdk.LiveChatStatus;

public class LiveChatImpl implements ChatItem {
    private String name;
    /**
     * Starts as closed, so an item made from a name only, as in LiveChatManager.onItemsUpdated,
     * reports closed until a status is set.
     */
    private LiveChatStatus status = LiveChatStatus.MEPLiveChatClosed;

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(LiveChatStatus status) {
        this.status = status;
    }

    //////////////////////////////////////////////////////////////////////
    // ChatItem implementation.
    //////////////////////////////////////////////////////////////////////

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LiveChatStatus getStatus() {
        return status;
    }

    ////////////////////////////////////////////////////////
    // toString
    ////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "MEPLiveChatImpl{" +
                "mName='" + name + '\'' +
                ", mStatus=" + status +
                '}';
    }
}

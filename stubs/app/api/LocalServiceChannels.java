// Stand-in for the org admin's console where service-request channels are set up.
package app.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): stands in for
 * the org admin's console where service-request channels are set up. A channel added for a user is
 * listed in the user's sr_channels (RETRIEVE_LIST), where the new-request form offers it; its id
 * ends in its sequence number (00000000-0000-0000-0000-000000000042), as requests refer to it.
 */
public final class LocalServiceChannels {
    private LocalServiceChannels() {
    }

    /** Opens a channel named displayName to the user; answers its id. */
    public static synchronized String addChannel(LocalService s, String userId, String displayName) {
        long sequence = s.items(userId, "sr_channels").size() + 1;
        String id = String.format("00000000-0000-0000-0000-%012d", sequence);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("display_name", displayName);
        values.put("channel_id", id);
        values.put("sequence", sequence);
        values.put("timestamp", System.currentTimeMillis());
        s.addItem(userId, "sr_channels", id, values);
        return id;
    }

    /**
     * Sets up a live chat (routing) channel named name in the org, listed in its routing_channels,
     * with the conversation boardId as its live chat board. Answers the channel's id.
     */
    public static synchronized String addRoutingChannel(LocalService s, String orgId, String name, String boardId) {
        String id = LocalService.newId();
        // boards name their channel by its number (channel_id), as the app looks channels up
        long channelId = s.items(orgId, "routing_channels").size() + 1;
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", name);
        values.put("channel_id", channelId);
        values.put("main_board", boardId);
        s.addItem(orgId, "routing_channels", id, values);
        s.obj(boardId).props.put("is_acd", true);
        s.obj(boardId).props.put("routing_channel", channelId);
        return id;
    }

    /** The routing side moving a channel's live chat board (and its members' entries) to status (10 waiting, 20 in progress, 40 closed). */
    public static synchronized void setRoutingStatus(LocalService s, String boardId, long status) {
        LocalChatHandlers.srStatus(s, boardId, status);
        LocalHandlers.boardChanged(s, boardId);
    }
}

package sdk;

/** A live chat channel as the host app sees it: its name and status. */
public interface ChatItem {
    String getName();

    LiveChatStatus getStatus();
}

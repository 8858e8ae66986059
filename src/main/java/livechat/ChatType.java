package livechat;

/** The kind of a chat handed to the host app. */
public enum ChatType {
    GroupChat, PrivateChat, RelationChat, WeChat, WhatsApp
}

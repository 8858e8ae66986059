package entry;

/** One row of a loaded list (a conversation, a user or a member). */
public interface ListEntry {
    String getId();
}

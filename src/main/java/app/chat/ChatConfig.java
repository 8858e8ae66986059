package app.chat;

/**
 * What a conversation's chat allows, as its controller configures it: adding files, copying
 * messages, and who may edit or delete messages and objects (POLICY_*).
 */
public class ChatConfig {
    /** Anyone who may post. */
    public static final int POLICY_ANYONE = 0;
    /** Only the author of the message or object. */
    public static final int POLICY_AUTHOR = 1;
    /** Nobody. */
    public static final int POLICY_NOBODY = 2;

    private boolean addFileEnabled = true;
    private boolean copyEnabled = true;
    private int editPolicy = POLICY_AUTHOR;
    private int deletePolicy = POLICY_AUTHOR;
    private int objectDeletePolicy = POLICY_ANYONE;

    public boolean isAddFileEnabled() {
        return addFileEnabled;
    }

    public ChatConfig setAddFileEnabled(boolean addFileEnabled) {
        this.addFileEnabled = addFileEnabled;
        return this;
    }

    public boolean isCopyEnabled() {
        return copyEnabled;
    }

    public int getEditPolicy() {
        return editPolicy;
    }

    public int getDeletePolicy() {
        return deletePolicy;
    }

    public int getObjectDeletePolicy() {
        return objectDeletePolicy;
    }
}

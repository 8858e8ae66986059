package app.flow2;

/**
 * What a board role (owner, editor, viewer) may do, as the bit set the org's settings give.
 */
public final class BoardPrivileges {
    public static final long CAN_INVITE = 1;
    public static final long CAN_POST = 1 << 1;
    public static final long CAN_ADD_FILE = 1 << 2;
    public static final long CAN_EDIT = 1 << 3;
    public static final long CAN_DELETE = 1 << 4;

    private final long bits;

    public BoardPrivileges(long bits) {
        this.bits = bits;
    }

    public boolean has(long privilege) {
        return (bits & privilege) == privilege;
    }

    public boolean canInvite() {
        return has(CAN_INVITE);
    }

    public boolean canPost() {
        return has(CAN_POST);
    }

    public boolean canAddFile() {
        return has(CAN_ADD_FILE);
    }
}

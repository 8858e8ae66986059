package status;

/**
 * Where a user waiting to join a meeting stands: waiting, let in, or kept out.
 */
public enum WaitingStatus {
    none(0), pending(10), approved(20), blocked(30);

    private final int code;

    WaitingStatus(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    public int getCode() {
        return code;
    }

    public static WaitingStatus fromCode(int code) {
        for (WaitingStatus s : values()) {
            if (s.code == code) return s;
        }
        return none;
    }
}

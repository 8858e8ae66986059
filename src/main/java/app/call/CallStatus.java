package app.call;

/**
 * Status of a one-to-one call, in the order a call goes through it. The code is what the call log
 * on the server stores for the status.
 */
public enum CallStatus {
    INITIALIZED(0),
    RINGING(10),
    CONNECTING(20),
    CONNECTED(30),
    ENDED(40),
    CANCELED(50),
    NO_ANSWER(60),
    DECLINED(70),
    FAILED(80);

    private final int code;

    CallStatus(int code) {
        this.code = code;
    }

    /** True once the call is over, however it ended. */
    public boolean isTerminal() {
        return this == ENDED || this == CANCELED || this == NO_ANSWER || this == DECLINED || this == FAILED;
    }

    public int getCode() {
        return code;
    }
}

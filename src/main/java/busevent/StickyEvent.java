package busevent;

/**
 * An event posted sticky on the default EventBus, so a screen registering later still receives
 * it; the receiver removes it once handled. The code says what happened, data carries the rest.
 */
public class StickyEvent {
    public final int code;
    public final Object data;

    public StickyEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}

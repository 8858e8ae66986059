package events;

/**
 * Playback event posted on the event bus between the player screen and the code that drives it.
 * Type 505 asks the player to stop/pause/resume at the payload position; 506 reports playback.
 */
public class PlayerEvent {
    private final Object payload;
    private final int type;
    public final int arg;
    public final int arg2;

    public PlayerEvent(Object payload, int type, int arg, int arg2) {
        this.payload = payload;
        this.type = type;
        this.arg = arg;
        this.arg2 = arg2;
    }

    public static PlayerEvent create(Object payload, int type, int arg, int arg2) {
        return new PlayerEvent(payload, type, arg, arg2);
    }

    public int getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }
}

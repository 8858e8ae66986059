package push;

/** The push messaging registration of the device; update re-registers (null: the token it has). */
public interface PushManager {
    void update(String token);
}

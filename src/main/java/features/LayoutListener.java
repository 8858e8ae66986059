package features;

/**
 * A process-wide listener told when the conversation content moves on screen (e.g. to place a
 * floating overlay). At most one is set.
 */
public interface LayoutListener {

    void onContentLayoutChanged(int top, int screenY);

    static LayoutListener get() {
        return Holder.listener;
    }

    static void set(LayoutListener listener) {
        Holder.listener = listener;
    }

    final class Holder {
        static volatile LayoutListener listener;

        private Holder() {
        }
    }
}

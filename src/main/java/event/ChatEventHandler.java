package event;

/**
 * Receives chat events the embedding app wants to hear about, e.g. that the feed stopped at the
 * history limit the organisation keeps. Absent unless one is set.
 */
public interface ChatEventHandler {

    /** The feed reached the oldest message that the retention period (in seconds) keeps. */
    void onHistoryLimitReached(long period);

    static ChatEventHandler getInstance() {
        return Holder.instance;
    }

    static void setInstance(ChatEventHandler handler) {
        Holder.instance = handler;
    }

    final class Holder {
        static volatile ChatEventHandler instance;

        private Holder() {
        }
    }
}

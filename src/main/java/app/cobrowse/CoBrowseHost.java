package app.cobrowse;

/**
 * The host app's co-browse side: who sends a person an invitation to co-browse (the
 * participant lists invite people who are not yet active through it).
 */
public final class CoBrowseHost {

    /** Sends a person (by unique id) an invitation. */
    public interface CoBrowseTabListener {
        void sendInvite(String uniqueId, Object extras);
    }

    private static CoBrowseTabListener listener;

    private CoBrowseHost() {
    }

    public static CoBrowseTabListener getListener() {
        return listener;
    }

    public static void setListener(CoBrowseTabListener l) {
        listener = l;
    }
}

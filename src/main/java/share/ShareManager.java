package share;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The content another app shared into this one (ShareIntentHandler sets it) until the person picks
 * the conversation it goes to (ShareTargetFragment takes it).
 */
public class ShareManager {
    private final List<Uri> sharedUris = new ArrayList<>();

    public synchronized void setSharedUris(List<Uri> uris) {
        sharedUris.clear();
        if (uris != null) {
            for (Uri uri : uris) {
                if (uri != null) sharedUris.add(uri);
            }
        }
    }

    /** Hands over the shared content once: it is cleared here. */
    public synchronized List<Uri> takeSharedUris() {
        List<Uri> out = new ArrayList<>(sharedUris);
        sharedUris.clear();
        return out;
    }
}

package app.share;

import app.model.Attachment;
import app.model.Room;

/**
 * Hooks a host app sets on sharing in meets: who shares a location instead of the in-app place
 * picker, and who hears that a meet closed (with the file it produced, if any).
 */
public final class ShareHelper {

    public interface LocationHandler {
        void shareLocation(String binderId, Object anchor);
    }

    public interface CloseMeetListener {
        void onCloseMeet(Room meet, Attachment attachment);
    }

    private static LocationHandler locationHandler;
    private static CloseMeetListener closeMeetListener;

    private ShareHelper() {
    }

    public static LocationHandler getLocationHandler() {
        return locationHandler;
    }

    public static void setLocationHandler(LocationHandler handler) {
        locationHandler = handler;
    }

    public static void setCloseMeetListener(CloseMeetListener listener) {
        closeMeetListener = listener;
    }

    public static void onCloseMeet(Room meet, Attachment attachment) {
        if (closeMeetListener != null) {
            closeMeetListener.onCloseMeet(meet, attachment);
        }
    }
}

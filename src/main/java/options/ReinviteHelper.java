package options;

import android.os.Bundle;

/** A host app's own way to invite someone to the meet again; null unless the host sets one. */
public abstract class ReinviteHelper {
    private static ReinviteHelper helper;

    public static ReinviteHelper getHelper() {
        return helper;
    }

    public static void setHelper(ReinviteHelper h) {
        helper = h;
    }

    public abstract void reinviteToMeet(String meetId, String meetUrl, Bundle meetData);
}

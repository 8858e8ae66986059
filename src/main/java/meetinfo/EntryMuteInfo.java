package meetinfo;

import app.model.UserBinder;
import media.MediaInfo;

/** A meet as seen when joining it: whether the host set everyone to enter muted. */
public class EntryMuteInfo extends MediaInfo {
    public EntryMuteInfo(UserBinder meet) {
        super(meet);
    }

    public boolean isMuteOnEntry() {
        return getMeet() != null && getMeet().isMuteOnEntry();
    }
}

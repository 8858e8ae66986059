package com.belrazo.meetsdk;

import app.model.Page;

/**
 * Page picking on the page lists of a file and of a shared meeting document: a tap on a page and
 * a change of its check mark are reported to the Listener.
 */
public class ModeHandler {
    protected ModeHandler() {
    }

    public interface Listener {
        void onPageClicked(Page page);

        void onPageStateChanged(Page page, boolean checked);
    }

    /** A participant heard in the meet's audio: its roster id and whether it is speaking. */
    public static class AudioUser {
        public final String rosterId;
        public final boolean speaking;

        public AudioUser(String rosterId, boolean speaking) {
            this.rosterId = rosterId;
            this.speaking = speaking;
        }
    }
}

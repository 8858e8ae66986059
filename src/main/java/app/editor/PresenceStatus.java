package app.editor;

import android.os.Bundle;

import app.meet.PresenceManager.PresenceInfo;

/** A row of the status list: one of the presence editor's presets, or a status the user saved. */
class PresenceStatus extends PresenceMessage {
    /** The preset's type ("away" for auto-away); null for the user's own statuses. */
    final String key;
    /** The presence code the row sets; 0 for a row that sets none. */
    final int id;

    private PresenceStatus(PresenceMessage m) {
        super(m.status, m.title, m.content, m.type, m.index);
        key = m.type;
        id = m.status;
    }

    static PresenceStatus[] defaults() {
        PresenceMessage[] presets = PresenceMessage.getDefaults();
        PresenceStatus[] statuses = new PresenceStatus[presets.length];
        for (int i = 0; i < presets.length; i++) {
            statuses[i] = new PresenceStatus(presets[i]);
        }
        return statuses;
    }

    static PresenceStatus from(PresenceInfo info) {
        return new PresenceStatus(PresenceMessage.fromCustomMessage(info));
    }

    boolean isDefault() {
        return hasIndex();
    }

    static PresenceStatus fromBundle(Bundle b) {
        PresenceMessage m = PresenceMessage.fromBundle(b);
        return m == null ? null : new PresenceStatus(m);
    }
}

package app.editor;

import java.util.ArrayList;
import java.util.List;

import app.meet.PresenceApi;

/** The status list's adapter: the presence rows of PresenceStatusAdapter, holding PresenceStatus items. */
class PresenceAdapter extends PresenceStatusAdapter {

    interface ItemListener {
        void onEdit(PresenceStatus item);

        void onDelete(PresenceStatus item);

        void onSelect(PresenceStatus item);
    }

    PresenceAdapter(final ItemListener listener) {
        super(new Listener() {
            @Override
            public void onSelect(PresenceMessage message) {
                listener.onSelect((PresenceStatus) message);
            }

            @Override
            public void onEdit(PresenceMessage message) {
                listener.onEdit((PresenceStatus) message);
            }

            @Override
            public void onDelete(PresenceMessage message) {
                listener.onDelete((PresenceStatus) message);
            }
        });
    }

    void setStatuses(List<PresenceStatus> statuses) {
        setMessages(new ArrayList<PresenceMessage>(statuses));
    }

    void setPresence(PresenceApi.PresenceStatus presence) {
        setPresenceStatus(presence);
    }
}

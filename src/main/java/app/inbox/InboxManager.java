package app.inbox;

import android.text.TextUtils;

import app.callback.ListChangeListener;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.SrChannelLoader;
import app.model.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's support inbox: the service-request channels of the signed-in user, read once the
 * first listener comes and kept up to date through a subscription. Listeners hear the first list
 * as a reset, then what was added and removed.
 */
public class InboxManager {
    private final List<ListChangeListener<Contact>> listeners = new CopyOnWriteArrayList<>();
    private final List<Contact> items = new ArrayList<>();
    private SrChannelLoader loader;
    private boolean loaded;

    private final ResultCallback<List<Contact>> callback = new ResultCallback<List<Contact>>() {
        @Override
        public void onSuccess(List<Contact> result) {
            update(result == null ? new ArrayList<>() : result);
        }

        @Override
        public void onError3(int errorCode, String message) {
            // The list stays as last read.
        }
    };

    public void addListener(ListChangeListener<Contact> listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (loader == null) {
            String groupId = SessionManager.getInstance().getId();
            if (TextUtils.isEmpty(groupId)) {
                return;
            }
            loader = new SrChannelLoader();
            loader.retrieveChannels2(groupId, callback);
            loader.subscribeChannels(groupId, callback);
        } else if (loaded) {
            listener.onReset(getItems());
        }
    }

    public void removeListener(ListChangeListener<Contact> listener) {
        listeners.remove(listener);
    }

    /** The channels as last read. */
    public synchronized List<Contact> getItems() {
        return new ArrayList<>(items);
    }

    public void release() {
        listeners.clear();
        if (loader != null) {
            loader.close();
            loader = null;
        }
        synchronized (this) {
            items.clear();
            loaded = false;
        }
    }

    private void update(List<Contact> fresh) {
        List<Contact> added = new ArrayList<>();
        List<Contact> removed = new ArrayList<>();
        boolean first;
        synchronized (this) {
            first = !loaded;
            for (Contact c : fresh) {
                if (indexOf(items, c.getItemId()) < 0) added.add(c);
            }
            for (Contact c : items) {
                if (indexOf(fresh, c.getItemId()) < 0) removed.add(c);
            }
            items.clear();
            items.addAll(fresh);
            loaded = true;
        }
        for (ListChangeListener<Contact> l : listeners) {
            if (first) {
                l.onReset(getItems());
                continue;
            }
            if (!added.isEmpty()) l.onInserted(added);
            if (!removed.isEmpty()) l.onRemoved(removed);
        }
    }

    private static int indexOf(List<Contact> list, String itemId) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getItemId(), itemId)) return i;
        }
        return -1;
    }
}

/*
 * Edits the user's custom presence messages. The constructor takes the presence manager's message
 * list and, when editing, finds the position of the message being edited. saveMessage either
 * appends a new message or replaces the one at that position, then sends the whole list to the
 * manager. The shared callback closes the view on success. On failure it removes a message that
 * was appended. A save that duplicates a preset or an existing message skips the update and is
 * reported as a success.
 */
package app.editor;

import app.core.AppContext;
import app.meet.PresenceManager;
import app.meet.ResultCallback;

import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

class CustomPresencePresenterImpl implements CustomPresencePresenter {

    private static final String TAG = "c";
    /**
     * List obtained from the presence manager; saveMessage mutates it in place before sending it
     * back.
     */
    private final List<PresenceManager.CustomMessage> messages;
    private PresenceManager presenceManager;
    private CustomPresenceView view;
    /**
     * Stays -1 when adding a new message; otherwise it is the position of the custom message being
     * edited.
     */
    private int selectedIndex = -1;
    /**
     * Set only when saveMessage appends, so a failed update can take that appended item out again.
     */
    private PresenceManager.CustomMessage pendingItem;

    private final ResultCallback<Void> callback = new ResultCallback<Void>() {
        @Override
        public void onSuccess(Void nothing) {
            if (CustomPresencePresenterImpl.this.view != null) {
                CustomPresencePresenterImpl.this.view.hideLoading();
                CustomPresencePresenterImpl.this.view.close();
            }

        }

        @Override
        public void onError3(int errorCode, String errorMsg) {
            Log.d(CustomPresencePresenterImpl.TAG, "update customized ooo messages failed, code={}, msg={}", Integer.valueOf(errorCode), errorMsg);
            // Only an appended item is rolled back; a replacement done at selectedIndex is left in
            // the list.
            if (CustomPresencePresenterImpl.this.pendingItem != null) {
                CustomPresencePresenterImpl.this.messages.remove(CustomPresencePresenterImpl.this.pendingItem);
                CustomPresencePresenterImpl.this.pendingItem = null;
            }
            if (CustomPresencePresenterImpl.this.view != null) {
                CustomPresencePresenterImpl.this.view.hideLoading();
            }

        }
    };

    /**
     * A null or preset selectedMessage leaves selectedIndex at -1, so the next save appends. For a
     * custom message, the first list entry with equal status, title and content sets the index;
     * for example, a match at the second entry gives 1.
     */
    CustomPresencePresenterImpl(PresenceMessage selectedMessage) {
        this.presenceManager = AppContext.getInstance().getPresenceManager();
        this.messages = this.presenceManager.getCustomMessages();
        if (selectedMessage != null) {
            if (!selectedMessage.hasIndex()) {
                int index = 0;
                Iterator iterator = this.messages.iterator();

                while (iterator.hasNext()) {
                    PresenceManager.CustomMessage msg = (PresenceManager.CustomMessage) iterator.next();
                    if (selectedMessage.matches(msg)) {
                        this.selectedIndex = index;
                        break;
                    }
                    ++index;
                }
            }

        }
    }

    /**
     * Treats a message as a duplicate when it equals one of the four presets on status, title and
     * content, or when the list already contains it by CustomMessage equality.
     */
    private boolean isDuplicate(PresenceManager.CustomMessage m) {
        PresenceMessage[] defaults = PresenceMessage.getDefaults();
        int count = defaults.length;

        for (int i = 0; i < count; ++i) {
            PresenceMessage defaultMessage = defaults[i];
            if (defaultMessage.status == m.status && Objects.equals(defaultMessage.title, m.title) && Objects.equals(defaultMessage.content, m.content)) {
                return true;
            }
        }

        return this.messages.contains(m);
    }

    @Override
    public void saveMessage(int status, String title, String content) {
        PresenceManager.CustomMessage item = new PresenceManager.CustomMessage(status, title, content);
        // Nothing is sent to the manager; reporting success hides loading and closes the view as
        // if the save had gone through.
        if (isDuplicate(item)) {
            Log.i(TAG, "Have the same presence message.");
            this.callback.onSuccess((Void) null);
        } else {
            if (this.selectedIndex < 0) {
                this.messages.add(item);
                this.pendingItem = item;
            } else {
                // Removing and then inserting at the same index keeps the edited message at its
                // original position in the list.
                this.messages.remove(this.selectedIndex);
                this.messages.add(this.selectedIndex, item);
            }

            if (this.view != null) {
                this.view.showLoading();
            }

            Log.d(TAG, "update customized ooo messages...");
            // The whole list is sent, not only the changed item; the callback finishes the flow.
            this.presenceManager.updateCustomMessages(this.messages, this.callback);
        }
    }

    @Override
    public void attachView(CustomPresenceView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Only drops the view reference; the callback checks for null, so a late result does not touch
     * a destroyed view.
     */
    @Override
    public void destroy() {
        this.view = null;
    }
}

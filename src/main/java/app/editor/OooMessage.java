package app.editor;

import android.os.Bundle;
import android.text.TextUtils;

import app.core.AppContext;
import app.config.StringRes;
import app.meet.PresenceManager;

/**
 * An out-of-office message: the two built-in ones (index 0 and 1, not editable) or one the
 * person saved (its messageId; the id the service gave it).
 */
final class OooMessage {
    final String messageId;
    final long id;
    final String title;
    final String content;
    final int index;

    OooMessage(String messageId, long id, String title, String content, int index) {
        this.messageId = messageId;
        this.id = id;
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
        this.index = index < 0 ? -1 : index;
    }

    static OooMessage createDefault(int index) {
        return new OooMessage(null, 0, AppContext.getString(index == 0 ? StringRes.wl_ooo_default_title_0 : StringRes.wl_ooo_default_title_1),
                AppContext.getString(index == 0 ? StringRes.wl_ooo_default_content_0 : StringRes.wl_ooo_default_content_1), index);
    }

    /** One of the built-in messages. */
    boolean isDefault() {
        return index >= 0;
    }

    /** The message kept in the bundle; null when it holds none. */
    static OooMessage fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("title")) {
            return null;
        }
        return new OooMessage(bundle.getString("message_id"), bundle.getLong("id"), bundle.getString("title"), bundle.getString("content"),
                bundle.getInt("index", -1));
    }

    /** A kept out-of-office message as listed (not a default). */
    static OooMessage fromStatus(PresenceManager.Presence presence) {
        return new OooMessage(presence.key, presence.id, presence.title, presence.content, -1);
    }

    /** Whether presence is this message: the same key when it has one, else the same title and text. */
    boolean matches(PresenceManager.Presence presence) {
        if (messageId != null || presence.key != null) {
            return TextUtils.equals(messageId, presence.key);
        }
        return title.equals(presence.title == null ? "" : presence.title)
                && content.equals(presence.content == null ? "" : presence.content);
    }

    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("message_id", messageId);
        b.putLong("id", id);
        b.putString("title", title);
        b.putString("content", content);
        b.putInt("index", index);
        return b;
    }
}

package app.editor;

import android.os.Bundle;
import android.text.TextUtils;

import app.meet.PresenceManager.PresenceInfo;

/** A row of the status list: a default status (with a key) or one the user saved. */
class PresenceStatus {
    final int status;
    final String title;
    final String content;
    final String key;

    PresenceStatus(int status, String title, String content, String key) {
        this.status = status;
        this.title = title;
        this.content = content;
        this.key = key;
    }

    /** The presets of the presence editor; a preset's key is its type, else "preset" and its index. */
    static PresenceStatus[] defaults() {
        PresenceMessage[] presets = PresenceMessage.getDefaults();
        PresenceStatus[] statuses = new PresenceStatus[presets.length];
        for (int i = 0; i < presets.length; i++) {
            PresenceMessage p = presets[i];
            statuses[i] = new PresenceStatus(p.status, p.title, p.content, p.type != null ? p.type : "preset" + p.index);
        }
        return statuses;
    }

    static PresenceStatus from(PresenceInfo info) {
        return new PresenceStatus(info.status, info.title, info.content, info.key);
    }

    boolean isDefault() {
        return key != null;
    }

    boolean matches(PresenceInfo info) {
        return info.status == status && TextUtils.equals(info.title, title) && TextUtils.equals(info.content, content);
    }

    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putInt("status", status);
        b.putString("title", title);
        b.putString("content", content);
        b.putString("key", key);
        return b;
    }

    static PresenceStatus fromBundle(Bundle b) {
        if (b == null || !b.containsKey("status")) return null;
        return new PresenceStatus(b.getInt("status"), b.getString("title"), b.getString("content"), b.getString("key"));
    }

    @Override
    public String toString() {
        return status + ":" + title;
    }
}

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

    static PresenceStatus[] defaults() {
        return new PresenceStatus[]{
                new PresenceStatus(100, "Available", null, "available"),
                new PresenceStatus(200, "Away", null, "away"),
                new PresenceStatus(300, "Do not disturb", null, "dnd")};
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

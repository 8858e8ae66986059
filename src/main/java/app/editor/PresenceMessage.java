/*
 * Holds one presence option, either a preset with a non-negative index or a custom message whose
 * index is -1. Static factories build presets and error messages from string resources, and custom
 * entries from the presence manager's messages. toBundle and fromBundle carry an option between
 * screens using the keys status, title, content, type and index. getDefaults caches the four
 * presets, which the editor uses for duplicate checks.
 */
package app.editor;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.AppContext;
import app.config.StringRes;
import app.meet.PresenceManager;

public class PresenceMessage {

    /**
     * Filled on the first getDefaults call, so the preset strings are resolved at that moment and
     * then kept.
     */
    private static PresenceMessage[] cachedDefaults;

    final int status;
    final String title;
    final String content;
    final String type;
    final int index;

    /**
     * Null title and content become empty strings, so matches and equality checks can call equals
     * on them directly. Any negative index is normalized to -1, meaning a custom message.
     */
    PresenceMessage(int status, String title, String content, String type, int index) {
        this.status = status;
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
        this.type = type;
        this.index = index < 0 ? -1 : index;
    }

    @Nullable
    static PresenceMessage fromBundle(@Nullable Bundle bundle) {
        // Both status and title keys must be present; content falls back to "" and index falls
        // back to -1, which makes the result a custom message.
        if (bundle == null || !bundle.containsKey("status") || !bundle.containsKey("title")) {
            return null;
        }
        return new PresenceMessage(
            bundle.getInt("status", 300),
            bundle.getString("title", ""),
            bundle.getString("content", ""),
            bundle.getString("type"),
            bundle.getInt("index", -1));
    }

    /**
     * Status 1 picks the _1 strings and any other value picks the plain ones. The message status
     * is always 400, and the argument is stored as the index, so a non-negative argument makes
     * this a preset.
     */
    static PresenceMessage createErrorMessage(int status) {
        final String title;
        final String content;
        if (status != 1) {
            title = AppContext.getString(StringRes.presence_status400_title);
            content = AppContext.getString(StringRes.presence_status400_content);
        } else {
            title = AppContext.getString(StringRes.presence_status400_title_1);
            content = AppContext.getString(StringRes.presence_status400_content_1);
        }
        return new PresenceMessage(400, title, content, null, status);
    }

    @NonNull
    static PresenceMessage createPreset(int index) {
        String title = null;
        String type = null;
        int status;
        switch (index) {
            case 0:
                status = 100;
                title = AppContext.getString(StringRes.presence_preset_title_0);
                break;
            case 1:
                status = 200;
                title = AppContext.getString(StringRes.presence_preset_title_1);
                break;
            case 2:
                status = 200;
                title = AppContext.getString(StringRes.presence_preset_title_2);
                type = "away";
                break;
            default:
                status = 300;
                title = AppContext.getString(StringRes.presence_preset_title_3);
                break;
        }
        return new PresenceMessage(status, title, "", type, index);
    }

    /**
     * Always returns the same cached array of presets 0 through 3.
     */
    public static PresenceMessage[] getDefaults() {
        if (cachedDefaults == null) {
            cachedDefaults = new PresenceMessage[]{createPreset(0), createPreset(1), createPreset(2), createPreset(3)};
        }
        return cachedDefaults;
    }

    /**
     * A preset never matches. A custom message matches only when status, title and content are all
     * exactly equal.
     */
    boolean matches(PresenceManager.CustomMessage message) {
        if (this.hasIndex()) {
            return false;
        } else if (this.status != message.status) {
            return false;
        } else if (!this.title.equals(message.title)) {
            return false;
        } else {
            return this.content.equals(message.content);
        }
    }

    /**
     * An empty type is left out, so fromBundle later reads it back as null.
     */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", this.status);
        bundle.putString("title", this.title);
        bundle.putString("content", this.content);
        if (!TextUtils.isEmpty(this.type)) {
            bundle.putString("type", this.type);
        }
        bundle.putInt("index", this.index);
        return bundle;
    }

    /**
     * Index -1 marks the result as a custom message.
     */
    static PresenceMessage fromCustomMessage(@NonNull PresenceManager.CustomMessage msg) {
        return new PresenceMessage(msg.status, msg.title, msg.content, null, -1);
    }

    /**
     * Only status 1 has a label; every other status gives an empty string.
     */
    public static String getLabel(int status) {
        if (status == 1) {
            return AppContext.getString(StringRes.presence_status400_content_1);
        } else {
            return "";
        }
    }

    // Preset messages carry a non-negative index; custom ones use -1
    boolean hasIndex() {
        return this.index >= 0;
    }

    @Override
    public String toString() {
        return "PresenceMessage{mStatus=" + this.status + ", mTitle='" + this.title + '\'' + ", mContent='" + this.content + '\'' + ", type='" + this.type + '\'' + ", mIndex=" + this.index + '}';
    }
}

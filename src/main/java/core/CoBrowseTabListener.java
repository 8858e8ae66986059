package core;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import app.config.IdRes;
import app.model.Comment;
import app.model.Item;

/**
 * The base of a feed row (a message, a page comment, a to-do ...): it holds the item bound to it
 * (comment) and tells the callback when the row is tapped. Also the broadcasts rows send.
 */
public abstract class CoBrowseTabListener<T> extends RecyclerView.ViewHolder {
    /** Local broadcast that brings the co-browse tab back (a page left for co-browsing). */
    public static final String BROADCAST_ACTION = "com.belrazo.cobrowse.action.SHOW_TAB";

    /** Broadcast asking the screen on top to open the invite picker (extra "invite_type"). */
    public static final String ACTION_INVITE = "action_invite";
    public static final String INVITE_ACTION = ACTION_INVITE;
    public static final String ACTION_VOICE_RECORD = "action_voice_record";

    /** The text a page comment was written with: its original (kept when replacements changed it), else its text. */
    public static String getCommentText(Comment comment) {
        if (comment == null) {
            return "";
        }
        String original = comment.getRichText();
        return original != null && !original.isEmpty() ? original : comment.getText();
    }

    /** Told when an attached file of an action is tapped. */
    public interface Listener {
        void onFileClick(Item item);
    }

    /** Told when a row is tapped, with its position in the list. */
    public interface Callback {
        void onItemClick(View view, int position);
    }

    /** The conversation a row's item belongs to: its id and type (0 for a plain conversation). */
    public static class BinderInfo {
        private final String binderId;
        private final int type;

        public BinderInfo(String binderId, int type) {
            this.binderId = binderId;
            this.type = type;
        }

        public String getBinderId() {
            return binderId;
        }

        public int getType() {
            return type;
        }
    }

    protected final Context hostContext;
    /** The screen the row is shown in (the same as hostContext), under the names rows use for it. */
    protected final Context context;
    protected final Context host;
    /** A row nested in another item's view (a preview inside a message) rather than a row of its own. */
    protected final boolean nested;
    /** The item bound to the row (the same as comment); null until bind. */
    protected T item;
    protected BinderInfo binderInfo;
    protected final Callback callback;
    /** A read-only row (a preview) takes no taps. */
    protected final boolean viewMode;
    /** While rows are being picked, the first row (the header) is left as it is. */
    protected boolean selectionMode;
    /** The item bound to the row; null until bind. */
    protected T comment;
    /** Shown while the row has no item. */
    protected View emptyView;

    protected CoBrowseTabListener(@NonNull Context context, @NonNull View itemView, Callback callback, boolean viewMode, boolean clickable) {
        this(context, itemView, callback, viewMode, clickable, false);
    }

    protected CoBrowseTabListener(@NonNull Context context, @NonNull View itemView, Callback callback, boolean nested) {
        this(context, itemView, callback, false, true, nested);
    }

    private CoBrowseTabListener(@NonNull Context context, @NonNull View itemView, Callback callback, boolean viewMode, boolean clickable, boolean nested) {
        super(itemView);
        this.hostContext = context;
        this.context = context;
        this.host = context;
        this.nested = nested;
        this.callback = callback;
        this.viewMode = viewMode;
        View empty = itemView.findViewById(IdRes.empty_view);
        // A row layout without an empty view gets a detached one, so rows can always hide it.
        emptyView = empty != null ? empty : new View(context);
        if (clickable) {
            itemView.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                onItemClick(v, position);
                if (this.callback != null) {
                    this.callback.onItemClick(v, position);
                }
            });
        }
    }

    public void bind(T item) {
        comment = item;
        this.item = item;
    }

    /** Takes the row's item (the page comment ...) before it is shown. */
    public void loadPage(T item) {
        bind(item);
    }

    /** Shows the bound item at position. */
    public void bindPosition(int position) {
        updateContent(position);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /** Shows the bound item; the empty view is shown while there is none. */
    public void updateContent(int position) {
        emptyView.setVisibility(comment == null ? View.VISIBLE : View.GONE);
    }

    public void setSelected(boolean selected) {
        itemView.setSelected(selected);
    }

    /** The row's own reaction to a tap, before the callback hears it. */
    public abstract void onItemClick(View v, int position);

    /** Clears what the row shows for a moment (playback, progress ...) when its list is reset. */
    public abstract void onReset();

    /** Broadcast to open a binder (extra: its UserBinderVO). */
    public static final String ACTION_OPEN_BINDER = "com.belrazo.action.OPEN_BINDER";
}

/*
 * Lists presence options and checks the radio button of the one that matches the user's current
 * presence. setMessages and setPresenceStatus both recompute selectedPosition through
 * updateSelection and then redraw. isMatch decides which message corresponds to the current
 * presence. Rows are disabled when canSelect rejects the current presence. Taps on an enabled row,
 * and the overflow menu shown only on custom rows, are reported to the Listener. The adapter never
 * changes the selection itself; it waits for a new presence to arrive.
 */
package app.editor;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppContext;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.meet.PresenceApi;

import com.belrazo.mepsdk.widget.MXPresenceImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PresenceStatusAdapter extends RecyclerView.Adapter<PresenceStatusAdapter.PresenceStatusViewHolder> {

    private final List<PresenceMessage> messages = new ArrayList<>();
    private final Listener listener;
    /**
     * Null until setPresenceStatus is called; isMatch dereferences it, so updateSelection checks
     * for null first.
     */
    private PresenceApi.PresenceStatus currentPresence;
    /**
     * -1 means no row is checked.
     */
    private int selectedPosition = -1;

    PresenceStatusAdapter(Listener listener) {
        this.listener = listener;
    }

    // Typed messages match by type; customized presence matches by title and content
    private boolean isMatch(PresenceMessage message) {
        Log.v("PresenceStatusAdapter", "isMatch() Current presence ={}, status={}", this.currentPresence, message);
        // The status must be equal first. If either side has a type, only the types are compared;
        // a current status 200 with type "away" matches only preset 2. A customized presence with
        // a title or content matches only a custom row whose title and content are equal.
        // Otherwise any preset with the same status matches.
        if (message.status != this.currentPresence.status) {
            return false;
        } else if (!TextUtils.isEmpty(this.currentPresence.type) || !TextUtils.isEmpty(message.type)) {
            return TextUtils.equals(message.type, this.currentPresence.type);
        } else if (this.currentPresence.customized && (!TextUtils.isEmpty(this.currentPresence.customTitle) || !TextUtils.isEmpty(this.currentPresence.customContent))) {
            if (message.hasIndex()) {
                return false;
            } else {
                return message.title.equals(this.currentPresence.customTitle) && message.content.equals(this.currentPresence.customContent);
            }
        } else {
            return message.hasIndex();
        }
    }

    /**
     * Null and pending presences disable every row. Status 200 is selectable only when customized,
     * while a status such as 100 or 300 always is.
     */
    private static boolean canSelect(PresenceApi.PresenceStatus presence) {
        if (presence == null) {
            return false;
        } else if (presence.isPending()) {
            return false;
        } else {
            return presence.status != 200 || presence.customized;
        }
    }

    /**
     * Keeps the current position while it is in range and still matches. Otherwise it scans from
     * the top and takes the first match, or leaves -1 when nothing matches.
     */
    private void updateSelection() {
        if (this.currentPresence == null) {
            this.selectedPosition = -1;
        } else if (this.currentPresence.isPending()) {
            this.selectedPosition = -1;
        } else if (this.selectedPosition < 0 || this.selectedPosition >= this.messages.size() || !this.isMatch(this.messages.get(this.selectedPosition))) {
            this.selectedPosition = -1;
            int n = 0;
            Iterator iterator = this.messages.iterator();

            while (iterator.hasNext()) {
                PresenceMessage status = (PresenceMessage) iterator.next();
                if (this.isMatch(status)) {
                    this.selectedPosition = n;
                    return;
                }

                ++n;
            }

        }
    }

    @Override
    public void onBindViewHolder(PresenceStatusAdapter.PresenceStatusViewHolder holder, int position) {
        final PresenceMessage item = this.messages.get(position);
        final boolean enabled = canSelect(this.currentPresence);
        // Raw values 8 and 0 are GONE and VISIBLE, so the divider is hidden only on the first row.
        holder.container.setVisibility(position == 0 ? 8 : 0);
        holder.radio.setChecked(this.selectedPosition == position);
        holder.radio.setEnabled(canSelect(this.currentPresence));
        holder.presenceIcon.setStatus(item.status);
        // Alpha 51 out of 255 dims the icon whenever selection is disabled.
        holder.presenceIcon.setAlpha(enabled ? 255 : 51);
        // Two lines are used only when there is content and the type is not "away"; all other rows
        // show just the title on one line.
        if (!TextUtils.isEmpty(item.content) && !"away".equals(item.type)) {
            holder.primaryText.setVisibility(0);
            holder.primaryText.setText(item.title);
            holder.secondaryText.setVisibility(0);
            holder.secondaryText.setText(AppContext.getString(StringRes.presence_content_format, item.content));
            holder.singleLineText.setVisibility(8);
        } else {
            holder.singleLineText.setVisibility(0);
            holder.singleLineText.setText(item.title);
            holder.primaryText.setVisibility(8);
            holder.secondaryText.setVisibility(8);
        }

        // A null listener makes disabled rows ignore taps. Tapping the already checked row does
        // nothing, and the radio only moves once the Listener leads to a new setPresenceStatus.
        holder.itemView.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != PresenceStatusAdapter.this.selectedPosition) {
                    PresenceStatusAdapter.this.listener.onSelect(item);
                }

            }
        } : null);
        // Only custom messages, which have no index, get the edit and delete menu.
        holder.menuButton.setVisibility(!item.hasIndex() ? 0 : 8);
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(MenuRes.menu_presence_message, popup.getMenu());
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        if (id == IdRes.menu_edit_presence) {
                            PresenceStatusAdapter.this.listener.onEdit(item);
                        } else if (id == IdRes.menu_delete_presence) {
                            PresenceStatusAdapter.this.listener.onDelete(item);
                        }

                        return true;
                    }
                });
            }
        });
    }

    @Override
    public PresenceStatusAdapter.PresenceStatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_presence_status, parent, false);
        PresenceStatusAdapter.PresenceStatusViewHolder viewHolder = new PresenceStatusAdapter.PresenceStatusViewHolder(itemView);
        // Turning off recycling keeps these holders out of the RecyclerView's reuse pool.
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    /**
     * Recomputes the selection before the redraw so the checked row matches the new presence.
     */
    void setPresenceStatus(PresenceApi.PresenceStatus status) {
        this.currentPresence = status;
        this.updateSelection();
        this.notifyDataSetChanged();
    }

    /**
     * The adapter keeps its own copy of the items; a later change to the caller's list has no
     * effect until setMessages is called again.
     */
    void setMessages(List<PresenceMessage> items) {
        this.messages.clear();
        this.messages.addAll(items);
        this.updateSelection();
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    static class PresenceStatusViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private RadioButton radio;
        private MXPresenceImageView presenceIcon;
        private TextView singleLineText;
        private TextView primaryText;
        private TextView secondaryText;
        private ImageView menuButton;

        public PresenceStatusViewHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(IdRes.presence_divider);
            this.radio = (RadioButton) itemView.findViewById(IdRes.rb_presence_status);
            this.presenceIcon = (MXPresenceImageView) itemView.findViewById(IdRes.iv_presence_status);
            this.singleLineText = (TextView) itemView.findViewById(IdRes.tv_presence_title);
            this.primaryText = (TextView) itemView.findViewById(IdRes.tv_presence_primary);
            this.secondaryText = (TextView) itemView.findViewById(IdRes.tv_presence_secondary);
            this.menuButton = (ImageView) itemView.findViewById(IdRes.iv_presence_more);
        }
    }

    /**
     * Implemented by the owner, which performs the selection, edit and delete that the rows
     * request.
     */
    interface Listener {
        void onSelect(PresenceMessage message);

        void onEdit(PresenceMessage message);

        void onDelete(PresenceMessage message);
    }
}

/*
 * Lists signees as avatar thumbnails in a RecyclerView. Each row gets a stroke color cycled from a
 * string array, a badge when the signee has elements, and a name or role label. One row at a time
 * is selected through selectedIndex. Binding that row calls the SelectionListener, and two flags
 * decide whether it is called and whether the selection counts as manual. setItems and setSubItems
 * only store lists, so callers must trigger a redraw.
 */
package app.binder.signee;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import app.model.Item;
import app.model.SigningRequest;
import app.model.User;
import app.model.WorkflowRole;

import app.config.ArrayRes;
import app.config.DimenRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;

import app.links.FeatureChecks;

import app.util.AvatarUtil;
import app.util.UserNameUtil;

import app.names.NameFormatUtil;

import java.util.ArrayList;
import java.util.List;

import app.element.ElementInfo;

import annotation.AnnotationManager;

import app.text.StringUtil;

import app.core.AppContext;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    /**
     * Caches the four views of one thumbnail row.
     */
    class ThumbnailHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout container;

        private ImageView thumbnail;

        private ImageView badge;

        private TextView title;

        public ThumbnailHolder(View view) {
            super(view);
            container = (ConstraintLayout) view.findViewById(IdRes.signee_container);
            thumbnail = (ImageView) view.findViewById(IdRes.signee_avatar);
            badge = (ImageView) view.findViewById(IdRes.signee_badge);
            title = (TextView) view.findViewById(IdRes.signee_name);
        }
    }

    public interface SelectionListener {

        /**
         * manual is false when the selection came from selectItemFor, true otherwise.
         */
        void onSelected(SigningRequest item, int position, boolean manual);
    }

    /**
     * Index of the highlighted row; -1 after setSelectedItem with an absent item, which highlights
     * no row.
     */
    private int selectedIndex = 0;

    /**
     * Value reported as manual on the next bind of the selected row; reset to true right after it
     * is reported.
     */
    private boolean notifySelection = true;

    /**
     * When true, the next bind of the selected row skips the listener; cleared after that bind and
     * by a click.
     */
    private boolean suppressNotify = false;

    /**
     * Stroke colors read by Color.parseColor; must not be empty, since rows pick one by position
     * modulo its length.
     */
    private String[] colors;

    private List<SigningRequest> items = new ArrayList<>();

    private List<WorkflowRole> subItems = new ArrayList<>();

    private SelectionListener listener;

    private String nameFormat;

    public ThumbnailAdapter() {
        colors = AppContext.getContext().getResources().getStringArray(ArrayRes.signee_colors);
    }

    /**
     * Linear search of the roles by user id; returns null when none matches.
     */
    private WorkflowRole findItemByKey(String actorId) {
        for (WorkflowRole item : subItems) {
            if (item.getUserId().equals(actorId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Moves the selection to the signee owning the element's item, marked as not manual; nothing
     * happens when the item is unknown or already selected.
     */
    public void selectItemFor(ElementInfo element) {
        Item item = AnnotationManager.getInstance().findItem(element.getItemId());
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (item.equals(items.get(i)) && i != selectedIndex) {
                    selectedIndex = i;
                    notifySelection = false;
                    notifyItemRangeChanged(0, items.size());
                    return;
                }
            }
        }
    }

    /**
     * Redraws all rows without firing the listener for the selected row.
     */
    public void refresh() {
        suppressNotify = true;
        notifyItemRangeChanged(0, items.size());
    }

    /**
     * Out-of-range indices give null instead of throwing.
     */
    public SigningRequest getItem(int i) {
        if (i >= 0 && i < items.size()) {
            return items.get(i);
        }
        return null;
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(AppContext.getContext()).inflate(LayoutRes.item_signee_thumbnail, viewGroup, false);
        return new ThumbnailHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, final int position) {
        final SigningRequest item = items.get(position);
        if (item == null) {
            return;
        }
        User user = item.getActor();
        // Rows without an actor get an empty look and no click handler, keeping only the selection
        // background.
        if (user == null) {
            Glide.with(AppContext.getContext()).clear(holder.thumbnail);
            holder.title.setText("");
            holder.badge.setVisibility(View.GONE);
            holder.container.setBackgroundResource(position == selectedIndex
                    ? ResourceIds.bg_signee_selected : ResourceIds.bg_signee_normal);
            holder.itemView.setOnClickListener(null);
            return;
        }
        // Colors repeat by position: with five colors, row 7 uses colors[2]. mutate keeps the
        // stroke change from reaching other rows that share the drawable.
        int color = Color.parseColor(colors[position % colors.length]);
        ((GradientDrawable) holder.thumbnail.getBackground().mutate()).setStroke(AppContext.getDimensionPixelSize(DimenRes.thumbnail_stroke_width), color);
        // Placeholder users get the placeholder avatar and their role name, or an empty label when
        // no role matches their id.
        if (user.isPlaceholderId()) {
            int def = FeatureChecks.getPlaceholderAvatarRes();
            Glide.with(AppContext.getContext()).load(def).placeholder(def).error(def).transform(new RoundedCorners(AppContext.getDimensionPixelSize(DimenRes.thumbnail_corner_radius))).into(holder.thumbnail);
            WorkflowRole adapter = findItemByKey(user.getUserId());
            if (adapter == null) {
                holder.title.setText("");
            } else {
                holder.title.setText(adapter.getRoleName());
            }
        } else {
            String path = AvatarUtil.getAvatarPathMedium(user);
            int def = ResourceIds.default_avatar;
            Glide.with(AppContext.getContext()).load(path).placeholder(AppContext.getDrawable(def)).error(AppContext.getDrawable(def)).transform(new RoundedCorners(AppContext.getDimensionPixelSize(DimenRes.thumbnail_corner_radius))).into(holder.thumbnail);
            // Without a name format the user's short name is used as is; otherwise the short name
            // is taken from the formatted user.
            if (StringUtil.isEmpty(nameFormat)) {
                holder.title.setText(UserNameUtil.getShortName(user));
            } else {
                User newUser = NameFormatUtil.format(nameFormat, user);
                holder.title.setText(UserNameUtil.getShortName(newUser));
            }
        }
        // The badge shows only when the signee has at least one element, and it is drawn in the
        // row's stroke color.
        holder.badge.setVisibility(item.getElementsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.badge.setImageDrawable(new CircleBitmapDrawable(color, ResourceIds.ic_signee_badge));
        // Binding the selected row is where the selection is reported. suppressNotify is cleared
        // even when the listener is skipped, so only one bind is suppressed.
        if (position == selectedIndex) {
            holder.container.setBackgroundResource(ResourceIds.bg_signee_selected);
            if (listener != null && !suppressNotify) {
                listener.onSelected(item, position, notifySelection);
                notifySelection = true;
            }
            suppressNotify = false;
        } else {
            holder.container.setBackgroundResource(ResourceIds.bg_signee_normal);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time; the full rebind then reports this row
                // as selected.
                selectedIndex = position;
                suppressNotify = false;
                notifyItemRangeChanged(0, getItemCount());
            }
        });
    }

    /**
     * Changes the highlight and redraws; the flags stay as they are, so the listener fires unless
     * a refresh is pending.
     */
    public void setSelectedPosition(int position) {
        selectedIndex = position;
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only sets the index and returns it, -1 when absent; no redraw is triggered.
     */
    public int setSelectedItem(SigningRequest action) {
        selectedIndex = items.indexOf(action);
        return selectedIndex;
    }

    /**
     * Keeps the caller's list and does not notify.
     */
    public void setItems(List<SigningRequest> actions) {
        items = actions;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setNameFormat(String format) {
        nameFormat = format;
    }

    public void setSubItems(List<WorkflowRole> items) {
        subItems = items;
    }
}

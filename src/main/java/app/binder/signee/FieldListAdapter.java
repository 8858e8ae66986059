/*
 * Backs a RecyclerView of signees, one User per row. Each row's name and status come from the
 * BinderMember in signers with the same user id when one exists, and otherwise from the User
 * itself; placeholder users are labelled through the owner workflow. Row borders cycle through a
 * color array, and edit mode reveals the position number and icon. Binding records guest or
 * disabled signers in selectedIds, which hasSelection reports. setSigners, setOwner and
 * setEditMode do not notify, so their effect shows only on the next bind.
 */
package app.binder.signee;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverViewHelper;

import app.model.User;
import app.model.BinderMember;
import app.model.Workflow;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.DimenRes;
import app.config.StringRes;
import app.config.ColorRes;
import app.config.ArrayRes;

import app.links.FeatureChecks;

import app.util.LinkUtils;
import app.util.PhoneFormatter;
import app.util.UserNameUtil;
import app.util.WorkflowUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.core.AppContext;

public class FieldListAdapter extends RecyclerView.Adapter<FieldListAdapter.FieldViewHolder> {

    private List<User> items = new ArrayList<>();
    private boolean editMode = false;
    private List<BinderMember> signers = new ArrayList<>();
    /**
     * Keys are user ids of guest or disabled signers seen while binding; addItem and setItems
     * clear it, and removeItem prunes it.
     */
    private HashMap<String, Boolean> selectedIds = new HashMap<>();
    /**
     * Color strings from the signee_colors array, picked by row position modulo their count.
     */
    private String colors[];
    private Workflow owner;

    public FieldListAdapter() {
        Resources res = AppContext.getInstance().getResources();
        colors = res.getStringArray(ArrayRes.signee_colors);
    }

    @Override
    public FieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.signee_list_item, parent, false);
        FieldViewHolder vh = new FieldViewHolder(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(FieldViewHolder holder, int position) {
        final User item = items.get(position);
        // Null entries are skipped, and the holder keeps whatever it last showed.
        if (item == null) {
            return;
        }

        BinderMember signer = findSigner(item);

        holder.icon.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (item.isPlaceholderId()) {
            holder.titleView.setText(WorkflowUtil.getVariableLabel(holder.titleView.getContext(), owner, item.getUserId()));
            holder.subtitleView.setText(holder.subtitleView.getResources().getText(StringRes.placeholder_signee));
        } else {
            if (signer != null) {
                holder.titleView.setText(UserNameUtil.getShortName(signer));
            } else {
                // Without a user id the title falls back to the email's local part, then the
                // formatted phone, then the first name.
                if (TextUtils.isEmpty(item.getUserId())) {
                    String email = FeatureChecks.getEmail(item);
                    String phone = FeatureChecks.getPhone(item);
                    if (!TextUtils.isEmpty(email)) {
                        holder.titleView.setText(LinkUtils.getLocalPart(email));
                    } else if (!TextUtils.isEmpty(phone)) {
                        holder.titleView.setText(PhoneFormatter.formatPhoneNumber(phone));
                    } else {
                        holder.titleView.setText(item.getFirstName());
                    }
                } else {
                    holder.titleView.setText(UserNameUtil.getShortName(item));
                }
            }

            if (signer != null && (signer.isGuestAccount() || signer.isDisabled())) {
                // Guest takes precedence over disabled when both hold.
                holder.subtitleView.setText(signer.isGuestAccount() ? StringRes.guest_account : StringRes.account_disabled);
            } else {
                holder.subtitleView.setText(FeatureChecks.getStatusText(signer != null ? signer : item));
            }
        }


        if (signer != null && (signer.isGuestAccount() || signer.isDisabled())) {
            // Side effect of binding: once such a row is bound, hasSelection returns true.
            selectedIds.put(signer.getUserId(), true);
            holder.titleView.setTextColor(holder.titleView.getContext().getColor(ColorRes.inactive_text_color));
            holder.subtitleView.setTextColor(holder.titleView.getContext().getColor(ColorRes.inactive_text_color));
        } else {
            holder.titleView.setTextColor(holder.titleView.getContext().getColor(ColorRes.primary_text_color));
            holder.subtitleView.setTextColor(holder.titleView.getContext().getColor(ColorRes.secondary_text_color));
        }

        holder.numberView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Displayed numbers are one-based.
        holder.numberView.setText(String.valueOf(position + 1));

        // With five colors, position 7 uses colors[2]; a string Color.parseColor cannot read
        // throws IllegalArgumentException.
        int color = Color.parseColor(colors[position % colors.length]);

        holder.coverView.setTag(item.getUserId());
        // The cover view's background must be a GradientDrawable; its stroke takes the row color.
        GradientDrawable myGrad = (GradientDrawable) holder.coverView.getBackground();
        myGrad.setStroke(AppContext.getDimensionPx(DimenRes.border_size), color);
        if (item.isPlaceholderId()) {
            CoverViewHelper.loadPlaceholder(holder.coverView);
        } else {
            CoverViewHelper.loadItemCover(holder.coverView, signer != null ? signer : item, false);
        }
    }

    public void addItem(User user) {
        items.add(user);
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public void setItems(List<User> users) {
        items.clear();
        items.addAll(users);
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public void setEditMode(boolean mode) {
        editMode = mode;
    }

    /**
     * Shifts the item by adjacent swaps: moving 1 to 4 swaps (1,2), (2,3) and (3,4), so the item
     * lands at 4 and rows 2 to 4 move up one. Out-of-range positions are caught and printed, yet
     * notifyItemMoved still runs.
     */
    public void moveItem(int fromPosition, int toPosition) {
        try {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Also drops the user's selectedIds entry so hasSelection stays in step; positions outside the
     * list do nothing.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            User user = items.get(position);
            if (selectedIds.containsKey(user.getUserId())) {
                selectedIds.remove(user.getUserId());
            }
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void setSigners(List<BinderMember> members) {
        this.signers.clear();
        this.signers.addAll(members);
    }

    /**
     * Linear scan returning the first signer whose user id equals the user's, or null.
     */
    private BinderMember findSigner(User user) {
        for (BinderMember signer : signers) {
            if (signer.getUserId().equals(user.getUserId())) {
                return signer;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the backing list itself, so callers see the order produced by moveItem and
     * removeItem.
     */
    public List<User> getItems() {
        return items;
    }

    public boolean hasSelection() {
        return !selectedIds.isEmpty();
    }

    /**
     * Caches the row's child views, looked up once by id when the holder is created.
     */
    class FieldViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private MXCoverView coverView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView numberView;

        public FieldViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(IdRes.signee_icon);
            coverView = (MXCoverView) itemView.findViewById(IdRes.signee_cover);
            titleView = (TextView) itemView.findViewById(IdRes.signee_title);
            subtitleView = (TextView) itemView.findViewById(IdRes.signee_subtitle);
            numberView = (TextView) itemView.findViewById(IdRes.signee_number);
        }
    }

    public void setOwner(Workflow owner) {
        this.owner = owner;
    }
}

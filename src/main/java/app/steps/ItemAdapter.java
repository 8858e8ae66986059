/*
 * Shows each TransactionStep as one RecyclerView row. setItems replaces the adapter's own list and
 * redraws every row, and onBindViewHolder fills a row with the member's cover, short name, label
 * and a status icon. Only setItems changes the list, so getItemCount and the bound positions
 * always read the same copy.
 */
package app.steps;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.model.BinderMember;
import app.model.Transaction.TransactionStep;

import app.links.FeatureChecks;

import java.util.ArrayList;
import java.util.Collection;

import app.util.UserNameUtil;

final class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    /**
     * Holds its own list: setItems copies the references in, so later changes to the caller's
     * collection don't show until setItems runs again.
     */
    private final ArrayList<TransactionStep> items = new ArrayList<>();

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MXCoverView cover;
        final TextView titleView;
        final TextView subtitleView;
        final ImageView iconView;

        ViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(IdRes.stepMemberCover);
            titleView = itemView.findViewById(IdRes.stepMemberName);
            subtitleView = itemView.findViewById(IdRes.stepMemberDetail);
            iconView = itemView.findViewById(IdRes.stepMemberStatus);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TransactionStep item = items.get(position);
        final BinderMember member = item.getMember();
        // The subtitle shows the label from FeatureChecks, not the short name used as the title.
        String email = FeatureChecks.getMemberLabel(member);

        int status = item.getStatus();
        CoverViewHelper.loadItemCover(holder.cover, item.getMember(), false);
        holder.titleView.setText(UserNameUtil.getShortName(member));
        holder.subtitleView.setText(email);

        // Status 20 shows stepDoneIcon and status 30 shows stepWaitingIcon. Any other value, such
        // as 40, hides the icon with INVISIBLE rather than GONE, so the icon keeps its space in
        // the row.
        if (20 == status) {
            holder.iconView.setImageResource(ResourceIds.stepDoneIcon);
            holder.iconView.setVisibility(View.VISIBLE);
        } else if (30 == status) {
            holder.iconView.setImageResource(ResourceIds.stepWaitingIcon);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.stepMemberItem, parent, false);
        return new ViewHolder(itemView);
    }

    void setItems(Collection<TransactionStep> ts) {
        items.clear();
        items.addAll(ts);
        // The whole list is replaced at once, so every row is redrawn instead of notifying single
        // positions.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

package app.flows;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.config.IdRes;

/** A row of the flows list. */
public class FlowViewHolder2 extends RecyclerView.ViewHolder {
    final MXCoverView coverView;
    final TextView titleView;
    final TextView subtitleView;
    final FlowStatusView statusView;
    final ExUnreadBadgeTextView unreadView;

    public FlowViewHolder2(View itemView) {
        super(itemView);
        coverView = itemView.findViewById(IdRes.flow_cover);
        titleView = itemView.findViewById(IdRes.flow_title);
        subtitleView = itemView.findViewById(IdRes.flow_subtitle);
        statusView = itemView.findViewById(IdRes.flow_status);
        unreadView = itemView.findViewById(IdRes.flow_unread);
    }
}

package app.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.config.StringRes;
import app.model.BinderUpdate;

/**
 * A team's members on its detail screen: one row per member, then an "add member" row. When the
 * team has more members than shown, the last row says so.
 */
public class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberAdapter.Holder> {
    public interface MembershipListener {
        void onAddMemberClick();

        void onMemberClick(BinderUpdate item);
    }

    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_ADD = 1;

    private final Context context;
    private final MembershipListener listener;
    private final List<BinderUpdate> members = new ArrayList<>();
    private boolean more;

    public TeamMemberAdapter(Context context, MembershipListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setMembers(List<BinderUpdate> list, boolean more) {
        members.clear();
        members.addAll(list);
        this.more = more;
    }

    @Override
    public int getItemViewType(int position) {
        return position < members.size() ? TYPE_MEMBER : TYPE_ADD;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (getItemViewType(position) == TYPE_MEMBER) {
            BinderUpdate member = members.get(position);
            String name = member.getDisplayName();
            holder.text.setText(more && position == members.size() - 1 ? name + " \u2026" : name);
            holder.itemView.setOnClickListener(v -> listener.onMemberClick(member));
        } else {
            holder.text.setText(context.getString(StringRes.e2_add_team_member));
            holder.itemView.setOnClickListener(v -> listener.onAddMemberClick());
        }
    }

    @Override
    public int getItemCount() {
        return members.size() + 1;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}

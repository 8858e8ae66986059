package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.config.IdRes;
import app.config.LayoutRes;
import app.core.AppContext;
import app.model.UserBinder;
import app.model.UserRelation;
import model.TeamMember;

/**
 * The team list: one row a person (name and email); a tap opens the direct conversation with
 * them. filter keeps the rows whose name or email contains the query.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.Holder> {

    /** What a row does when tapped. */
    public interface ClickListener {
        /** Opens the conversation that goes with the relation. */
        void onOpenChat(UserRelation contact);

        /** Opens the direct conversation chat (null when none) with the person of the relation. */
        void onStartChat(UserBinder binder, UserRelation contact);
    }

    /** The screen's part of a row: the info button. */
    public interface Callback {
        void showInfoDialog();
    }

    private final Context context;
    private final ClickListener clickListener;
    private Callback callback;
    private final List<TeamMember> all = new ArrayList<>();
    private final List<TeamMember> shown = new ArrayList<>();
    private String query = "";

    public ChatListAdapter(Context context, ClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    public void setItemListener(Callback callback) {
        this.callback = callback;
    }

    public void setItems(List<TeamMember> items) {
        all.clear();
        all.addAll(items);
        filter(query);
    }

    /** The rows shown now. */
    public List<TeamMember> getItems() {
        return shown;
    }

    public void filter(String query) {
        this.query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (TeamMember m : all) {
            if (this.query.isEmpty() || m.getDisplayName().toLowerCase(Locale.ROOT).contains(this.query)
                    || m.getEmail().toLowerCase(Locale.ROOT).contains(this.query)) {
                shown.add(m);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(LayoutRes.d_item_team_member, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TeamMember member = shown.get(position);
        holder.name.setText(member.getDisplayName());
        holder.email.setText(member.getEmail());
        holder.itemView.setOnClickListener(v -> {
            UserBinder chat = AppContext.getInstance().getChannelManager().getBinderById(member.getBinderId());
            UserRelation relation = AppContext.getInstance().getRelationDirectory().getRelation(member.getUserId());
            if (chat == null && relation != null) {
                clickListener.onOpenChat(relation);
            } else {
                clickListener.onStartChat(chat, relation);
            }
        });
        holder.info.setOnClickListener(v -> {
            if (callback != null) {
                callback.showInfoDialog();
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView email;
        final View info;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(IdRes.team_member_name);
            email = itemView.findViewById(IdRes.team_member_email);
            info = itemView.findViewById(IdRes.team_member_info);
        }
    }
}

package app.editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBinder;

/** A plain list of chats by name (a team's chats); a tap hands the chat to the listener. */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(View view, UserBinder chat);
    }

    private final OnItemClickListener listener;
    private final List<UserBinder> items = new ArrayList<>();

    public ChatListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<UserBinder> chats) {
        items.clear();
        if (chats != null) {
            items.addAll(chats);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        UserBinder chat = items.get(position);
        holder.name.setText(chat.getName());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, chat);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}

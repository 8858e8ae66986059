package editor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBinder;

/** The conversations two people share, one row each by name; a tap goes to the listener. */
public class UserBinderAdapter extends RecyclerView.Adapter<UserBinderAdapter.Holder> {

    public interface OnBinderClickListener {
        void onBinderClick(View view, UserBinder binder);
    }

    private final OnBinderClickListener listener;
    private final List<UserBinder> items = new ArrayList<>();

    public UserBinderAdapter(OnBinderClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<UserBinder> binders) {
        items.clear();
        if (binders != null) {
            items.addAll(binders);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        UserBinder binder = items.get(position);
        ((TextView) holder.itemView).setText(binder.getName());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBinderClick(v, binder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}

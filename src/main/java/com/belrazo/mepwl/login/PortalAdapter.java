package com.belrazo.mepwl.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talmelor.summitven.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Group2;

/** The portals of an email or phone; tapping one picks it. */
public class PortalAdapter extends RecyclerView.Adapter<PortalViewHolder> {
    private final Context context;
    private final AccountSelectListener listener;
    private final List<Group2> portals = new ArrayList<>();

    public PortalAdapter(Context context, AccountSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPortals(List<Group2> list) {
        portals.clear();
        portals.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PortalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PortalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_portal, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PortalViewHolder holder, int position) {
        Group2 portal = portals.get(position);
        holder.bind(portal);
        holder.itemView.setOnClickListener(v -> listener.onAccountSelected(portal));
    }

    @Override
    public int getItemCount() {
        return portals.size();
    }
}

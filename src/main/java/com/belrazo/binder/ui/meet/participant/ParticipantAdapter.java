package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.config.LayoutRes;
import app.model.SessionParticipant;
import status.WaitingStatus;

/**
 * The meet's participant list: the people in the meet and those waiting in its waiting room, one
 * row each (by roster id). A tap reports the participant, a long press opens the row's context
 * menu, and a waiting person's box admits them.
 */
public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantViewHolder> implements ContextMenuAdapter {
    public interface Listener {
        void onApproveAll(List<SessionParticipant> invalidCandidates);

        void onParticipantClicked(SessionParticipant participant);
    }

    private final Context context;
    private final List<SessionParticipant> items = new ArrayList<>();
    private final Set<String> speaking = new HashSet<>();
    private Listener listener;
    private ContextMenuListener menuListener;

    public ParticipantAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void attachTo(ContextMenuListener listener) {
        menuListener = listener;
    }

    public SessionParticipant getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    private int indexOf(SessionParticipant participant) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getRosterId(), participant.getRosterId())) return i;
        }
        return -1;
    }

    /** Adds the participant, or updates their row when they have one. */
    public void addItem(SessionParticipant participant) {
        int at = indexOf(participant);
        if (at < 0) {
            items.add(participant);
            notifyItemInserted(items.size() - 1);
        } else {
            items.set(at, participant);
            notifyItemChanged(at);
        }
    }

    public void updateItem(SessionParticipant participant) {
        int at = indexOf(participant);
        if (at >= 0) {
            items.set(at, participant);
            notifyItemChanged(at);
        }
    }

    public SessionParticipant findBySsrc(long ssrc) {
        for (SessionParticipant p : items) {
            if (p.getSsrc() == ssrc) return p;
        }
        return null;
    }

    /** The rows become these; the caller tells the list. */
    public void replaceItems(List<SessionParticipant> participants) {
        items.clear();
        items.addAll(participants);
    }

    /** People who came (to the meet or its waiting room): added, or their rows updated. */
    public void setRoster(List<SessionParticipant> participants) {
        for (SessionParticipant p : participants) addItem(p);
    }

    /** People who went: their rows go. */
    public void applyFilter(List<SessionParticipant> removed) {
        for (SessionParticipant p : removed) {
            int at = indexOf(p);
            if (at >= 0) {
                items.remove(at);
                notifyItemRemoved(at);
            }
        }
    }

    /** The meet's roster read again; people still waiting keep their rows. */
    public void refreshRoster() {
        List<SessionParticipant> rows = new ArrayList<>();
        List<Participant> inMeet = LiveMeetManager.getInstance().getParticipants();
        if (inMeet != null) {
            for (Participant p : inMeet) rows.add((SessionParticipant) p);
        }
        for (SessionParticipant p : items) {
            if (p.getWaitingUserStatus() == WaitingStatus.pending) rows.add(p);
        }
        replaceItems(rows);
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Marks those heard now. */
    public void updateAudioUsers(List<SessionParticipant> audioUsers) {
        speaking.clear();
        for (SessionParticipant p : audioUsers) speaking.add(p.getRosterId());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ParticipantViewHolder(LayoutInflater.from(context).inflate(LayoutRes.item_meet_participant, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
        SessionParticipant participant = items.get(position);
        holder.bind(participant, speaking.contains(participant.getRosterId()));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onParticipantClicked(participant);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (menuListener == null) return false;
            menuListener.showItemContextMenu(this, holder, 0, holder.getBindingAdapterPosition(), v);
            return true;
        });
        holder.admit.setOnClickListener(v -> {
            if (listener != null) listener.onApproveAll(Collections.singletonList(participant));
        });
    }
}

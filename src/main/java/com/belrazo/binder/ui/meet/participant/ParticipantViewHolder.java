package com.belrazo.binder.ui.meet.participant;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.IdRes;
import app.model.SessionParticipant;
import status.WaitingStatus;

/** A row of the meet's participant list: the name, and for someone in the waiting room, the box that admits them. */
public class ParticipantViewHolder extends RecyclerView.ViewHolder {
    final TextView name;
    final CheckBox admit;

    ParticipantViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(IdRes.participant_name);
        admit = itemView.findViewById(IdRes.participant_check);
    }

    /** speaking marks the row of someone heard now. */
    void bind(SessionParticipant participant, boolean speaking) {
        name.setText(participant.getDisplayName());
        name.setActivated(speaking);
        admit.setChecked(false);
        admit.setVisibility(participant.getWaitingUserStatus() == WaitingStatus.pending ? View.VISIBLE : View.GONE);
    }
}

package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.meetsdk.Participant;
import java.util.Collections;
import java.util.List;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.model.SessionParticipant;

/** The meet's roster: one row a participant, its role and microphone; a tap opens its actions. */
public class ParticipantFragment extends ParticipantListFragment {
    /** The meet screen that shows this roster in one of its panels. */
    public interface Callback {
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setHost(Callback host) {
        setCallback(host);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_meet_roster, container, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        addContextMenuItems(menu, (SessionParticipant) listView.getItemAtPosition(position), 13);
    }

    /** Who is speaking changed: the rows redraw their microphones. */
    @Override
    public void setAudioUsers(List<Participant> ids) {
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    @Override
    protected ParticipantListAdapter createListAdapter() {
        return new RosterAdapter(getContext());
    }

    static class RosterAdapter extends ParticipantListAdapter {
        RosterAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            return LayoutInflater.from(context).inflate(LayoutRes.item_meet_roster, parent, false);
        }

        @Override
        protected void bindView(View row, Context context, int position) {
            SessionParticipant p = getItem(position);
            ((TextView) row.findViewById(IdRes.roster_name)).setText(p.buildDisplayName());
            StringBuilder status = new StringBuilder();
            if (p.isHost()) status.append(context.getString(StringRes.host));
            else if (p.isPresenter()) status.append(context.getString(StringRes.presenter));
            if (p.isInVoipChannel() && p.getMuteState() == Participant.MuteState.Mute) {
                if (status.length() > 0) status.append(" · ");
                status.append(context.getString(StringRes.muted));
            }
            ((TextView) row.findViewById(IdRes.roster_status)).setText(status);
            int icon = getMuteIcon(p, false);
            ImageView mic = row.findViewById(IdRes.roster_mic);
            mic.setVisibility(icon == -1 ? View.INVISIBLE : View.VISIBLE);
            if (icon != -1) mic.setImageResource(icon);
        }

        @Override
        public void updateItems() {
            Collections.sort(getItems(), ParticipantListAdapter::compareParticipants);
        }
    }
}

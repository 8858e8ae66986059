/*
 * Base list adapter for meet participants. It orders rows by self, then host, then presenter, then
 * display name. It picks a row's mute icon from the participant's audio path and finds rows by
 * SSRC. It also carries a mute-all flag that the owning fragment sets. Subclasses supply
 * updateItems.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.meetsdk.Participant;

import app.model.SessionParticipant;

import app.config.ResourceIds;

import java.util.Comparator;

/**
 * Adapter for a list of {@link SessionParticipant}s in a participants list
 */
public abstract class ParticipantListAdapter extends BaseListAdapter<SessionParticipant> {

    public boolean muteAllEnabled;

    private static Comparator<SessionParticipant> COMPARATOR = new Comparator<SessionParticipant>() {
        @Override
        public int compare(final SessionParticipant p1, final SessionParticipant p2) {
            return compareParticipants(p1, p2);
        }

    };

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    /**
     * Each step decides only when exactly one side has the attribute. For example, a host named
     * "Zoe" sorts before a presenter named "Al", and two plain participants "Al" and "Bob" give a
     * negative result. Names compare case-sensitively, and a null name on either side makes the
     * pair equal.
     */
    static int compareParticipants(final SessionParticipant p1, final SessionParticipant p2) {
        if (p1.isMyself() && !p2.isMyself()) {
            return -1;
        }
        if (!p1.isMyself() && p2.isMyself()) {
            return 1;
        }
        if (p1.isHost() && !p2.isHost()) {
            return -1;
        }
        if (!p1.isHost() && p2.isHost()) {
            return 1;
        }

        if (p1.isPresenter() && !p2.isPresenter()) {
            return -1;
        }
        if (!p1.isPresenter() && p2.isPresenter()) {
            return 1;
        }

        String name1 = p1.getDisplayName();
        String name2 = p2.getDisplayName();
        if (name1 != null && name2 != null) {
            return name1.compareTo(name2);
        }

        return 0;
    }


    protected int getMuteIcon(SessionParticipant participant, boolean isSharing) {
        // A result of -1 means no icon. That happens when the participant has neither a VoIP
        // channel nor a telephony session, or is in VoIP with a mute state other than Mute or
        // Unmute. VoIP is checked first, so a participant in both shows the VoIP icon.
        int resId = -1;
        if (participant.isInVoipChannel()) {
            if (participant.getMuteState() == Participant.MuteState.Mute) {
                resId = ResourceIds.MUTE_ICON;
            } else if (participant.getMuteState() == Participant.MuteState.Unmute) {
                resId = ResourceIds.UNMUTE_ICON;
            }
        } else if (participant.isInTelephonySession()) {
            if (participant.isTelephoneMuted()) {
                resId = (isSharing ? ResourceIds.TELEPHONE_MUTE_ICON : ResourceIds.TELEPHONE_MUTE_ICON);
            } else {
                resId = (isSharing ? ResourceIds.TELEPHONE_ICON : ResourceIds.TELEPHONE_ICON);
            }
        }
        return resId;
    }

    /**
     * Does a linear scan over the current rows comparing SSRC values. Null rows are skipped, and
     * null is returned when nothing matches.
     */
    public SessionParticipant findItemById(long ssrc) {
        SessionParticipant mp = null;

        final int count = super.getCount();
        for (int i = 0; i < count; i++) {
            mp = super.getItem(i);
            if (mp != null && ssrc == mp.getSsrc()) {
                return mp;
            }
        }
        return null;
    }

    public abstract void updateItems();

    public boolean getMuteAllEnabled() {
        return muteAllEnabled;
    }

    public void setMuteAllEnabled(boolean enabled) {
        this.muteAllEnabled = enabled;
    }
}

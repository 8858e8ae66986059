/*
 * Runs a live meeting screen. onCreate builds and starts a presenter, and onViewCreated attaches a
 * participant child fragment and then hands this fragment to the presenter as its view.
 * releaseResources undoes both links. onCreate can return before creating the presenter, so the
 * later methods check meetView for null.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.util.FragmentUtil;
import app.config.IdRes;
import com.belrazo.binder.ui.meet.common.AbsMeetFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import app.core.AppContext;

public class MeetFragment extends AbsMeetFragment {
    private static final String TAG = MeetFragment.class.getSimpleName();

    private ParticipantFragment participantFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized app context the activity is finished and meetView is left unset.
        if (!AppContext.isInitialized()) {
            if (!requireActivity().isFinishing()) {
                requireActivity().finish();
            }
            return;
        }
        meetView = new LiveMeetPresenter();
        // The presenter starts before any view exists and only gets one later in onViewCreated.
        meetView.onStart(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fragmentManager = this.getChildFragmentManager();
        // This looks for a participant fragment already in the container, such as one the child
        // FragmentManager restored, so a second one isn't stacked on top.
        participantFragment = (ParticipantFragment) FragmentUtil.findFragment(fragmentManager, IdRes.participant_container);
        if (participantFragment == null) {
            participantFragment = new ParticipantFragment();
            FragmentUtil.addFragment(fragmentManager, participantFragment, null, IdRes.participant_container);
        }
        // The host is set whether the fragment was reused or newly added, and releaseResources
        // clears it again.
        participantFragment.setHost(this);
        if (meetView != null) {
            meetView.onViewCreate(this);
        }
    }

    /** The meet is over: the roster lets go of this screen and the presenter of its view. */
    @Override
    protected void releaseResources() {
        if (participantFragment != null) {
            participantFragment.setHost(null);
        }
        if (meetView != null) {
            meetView.detachView();
        }
    }

    @Override
    protected void onPanelStop() {
        // Stopping the panel closes the whole activity.
        super.closeActivity();
    }

    @Override
    protected void endMeetSession() {
        super.endMeetSession();
    }
}

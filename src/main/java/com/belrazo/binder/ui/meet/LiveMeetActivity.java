package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.config.IdRes;
import ui.call.CallFragment;

/**
 * Hosts the live meet screen (MeetFragment: its panels, controls, chat and, in its
 * participant_container, the roster) while the user is in a meet. Closes when the meet is over.
 */
public class LiveMeetActivity extends AppCompatActivity implements LiveMeetFragmentContainer {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LiveMeetManager.isMeetInProgress()) {
            finish();
            return;
        }
        FrameLayout panel = new FrameLayout(this);
        panel.setId(IdRes.meet_fragment_container);
        setContentView(panel);
        if (savedInstanceState == null) {
            // A call (answered with its "call_item", or placed to a "call_peer_user") gets the call
            // screen, a meet the meet screen.
            boolean call = getIntent().hasExtra("call_item") || getIntent().hasExtra("call_peer_user");
            Fragment screen = call
                    ? new CallFragment() : new MeetFragment();
            screen.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(panel.getId(), screen, "meet").commit();
        }
    }

    /** Back keeps the meet going: the screen is minimized rather than the meet left. */
    @Override
    public void onBackPressed() {
        Fragment meet = getSupportFragmentManager().findFragmentByTag("meet");
        if (meet instanceof LiveMeetFragmentContainer.Callback) {
            ((LiveMeetFragmentContainer.Callback) meet).minimize();
        } else {
            super.onBackPressed();
        }
    }
}

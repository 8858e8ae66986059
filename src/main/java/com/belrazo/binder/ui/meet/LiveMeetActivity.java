package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.config.IdRes;

import com.belrazo.binder.ui.meet.participant.ParticipantFragment;

/**
 * Hosts the live meet screen while the user is in a meet: the meet panel and, as MeetFragment
 * lays it out, the roster in participant_container. Closes when the meet is over.
 */
public class LiveMeetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LiveMeetManager.isMeetInProgress()) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout panel = new FrameLayout(this);
        panel.setId(android.R.id.content + 1);
        FrameLayout roster = new FrameLayout(this);
        roster.setId(IdRes.participant_container);
        root.addView(panel, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(roster, new LinearLayout.LayoutParams(-1, 0, 2));
        setContentView(root);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(panel.getId(), new MeetPlaceholderFragment(), "meet")
                    .add(roster.getId(), new ParticipantFragment(), "roster").commitNow();
        }
    }
}

package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** Hosts the live meet screen while the user is in a meet; closes when the meet is over. */
public class LiveMeetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LiveMeetManager.isMeetInProgress()) {
            finish();
            return;
        }
        FrameLayout container = new FrameLayout(this);
        container.setId(android.R.id.content + 1);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), new MeetPlaceholderFragment(), "meet").commitNow();
        }
    }
}

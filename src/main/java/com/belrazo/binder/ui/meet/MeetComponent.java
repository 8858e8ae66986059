package com.belrazo.binder.ui.meet;

/**
 * A part of the meet screen a host app may supply (DefaultMeetComponent is the app's own). It
 * tells whether it is shown in the meet now.
 */
public class MeetComponent {
    private boolean shown = true;

    public boolean isShown() {
        return shown;
    }
}

package calllog;

import com.belrazo.binder.ui.meet.LiveMeetManager;

import app.core.AppContext;
import app.core.CapabilityState;

/** Tells the callback the type of the user's current call: 0 none, 1 audio, 2 video. */
public class CallLogPresenter {
    public static final int CALL_NONE = 0;
    public static final int CALL_AUDIO = 1;
    public static final int CALL_VIDEO = 2;

    private CallLogCallback callback;
    private final CapabilityState.Listener listener = new CapabilityState.Listener() {
        @Override
        public void onUpdated() {
            report();
        }
    };

    public void initialize(CallLogCallback callback) {
        this.callback = callback;
        AppContext.getInstance().getCapabilityState().addListener(listener);
    }

    public void onViewCreated(Object view) {
        report();
    }

    private void report() {
        if (callback == null) {
            return;
        }
        LiveMeetManager meet = LiveMeetManager.getInstance();
        int type = !meet.isInSession() ? CALL_NONE : meet.isOpenWithVideo() ? CALL_VIDEO : CALL_AUDIO;
        callback.onCallTypeChanged(type);
    }

    public void detachView() {
        callback = null;
    }

    public void onDestroy() {
        AppContext.getInstance().getCapabilityState().removeListener(listener);
        callback = null;
    }
}

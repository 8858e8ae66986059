package meetstatus;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belrazo.binder.ui.meet.LiveMeetManager;

/** While the user is in a meet, tells the callback every second how long it has lasted. */
public class MeetStatusPresenter {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MeetStatusCallback callback;
    private long startedAt;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (LiveMeetManager.isMeetInProgress()) {
                if (startedAt == 0) {
                    startedAt = SystemClock.elapsedRealtime();
                }
                if (callback != null) {
                    callback.onCallDurationChanged((int) ((SystemClock.elapsedRealtime() - startedAt) / 1000));
                }
            } else {
                startedAt = 0;
            }
            handler.postDelayed(this, 1000);
        }
    };

    public void initialize(MeetStatusCallback callback) {
        this.callback = callback;
    }

    public void onViewCreated(Object view) {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void detachView() {
        handler.removeCallbacks(tick);
    }

    public void onDestroy() {
        handler.removeCallbacks(tick);
        callback = null;
    }
}

/*
 * Holds one call and its view for the ringing screen. initialize registers with the default
 * EventBus, and unregister must later undo it. Declining goes through CallController, and the view
 * is dismissed either on an error or when a CallStateManager.Callback for the same call arrives on
 * the main thread.
 */
package ui.call;

import com.belrazo.util.Log;

import app.call.CallRecord;
import app.callback.CompletionListener;
import app.pbx.CallController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallPresenterImpl implements CallPresenter {
    private static final String TAG = "c";
    private CallRecord call;
    private IncomingCallView view;

    @Override
    public void initialize(CallRecord call) {
        this.call = call;
        // EventBus refuses a second registration of the same object, so initialize must run only
        // once before unregister.
        EventBus.getDefault().register(this);
    }

    @Override
    public void attachView(IncomingCallView view) {
        this.view = view;
    }

    @Override
    public void rejectCall() {
        // Only failure closes the view here; on success onCallEvent closes it.
        CallController.getInstance().rejectCall(call, new CompletionListener<Void>() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "rejectCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.dismiss();
                }
            }

            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "rejectCall: completed");
            }
        });
    }

    @Override
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallStateManager.Callback e) {
        // The ringing call ended (declined, canceled or not answered): the ringer closes.
        if (e.getCall() == call && view != null) {
            view.dismiss();
        }
    }
}

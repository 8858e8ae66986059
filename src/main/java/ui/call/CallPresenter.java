/*
 * Contract binding a CallRecord to an IncomingCallView: setup, declining the call, and event
 * unregistering.
 */
package ui.call;

import app.call.CallRecord;
import app.mvp.Presenter;

public interface CallPresenter extends Presenter<IncomingCallView, CallRecord> {

    void initialize(CallRecord call);

    void rejectCall();

    void unregister();
}

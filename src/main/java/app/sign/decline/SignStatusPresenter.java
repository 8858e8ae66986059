/*
 * Contract for the sign status presenter: it holds the binder and the signature file, exposes the
 * binder for reading step status, and submits a signee reassignment with a callback.
 */
package app.sign.decline;

import com.belrazo.binder.ui.vo.BinderFileVO;

import app.meet.ResultCallback;
import app.model.Room;
import app.model.SigningRequest;

import app.mvp.Presenter;

public interface SignStatusPresenter extends Presenter<SignStatusView, BinderFileVO> {
    void setBinderFile(BinderFileVO file);

    Room getBinder();
    void submitSignature(String binderId, String stepItemId, SigningRequest signee, String selected, String signature, ResultCallback<Void> callback);
    void setBinder(Room binder);
}

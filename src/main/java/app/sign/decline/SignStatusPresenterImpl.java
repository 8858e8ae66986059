/*
 * Loads the binder given by setBinder, keeps a list request running for it, and tells the attached
 * view when to redraw. When a binder id is set, setBinderFile must run before attachView, because
 * it creates the loader that attachView subscribes to. Each state change or warning from the
 * loader closes the previous ChatService, opens a new one with this object as its listener, and
 * refreshes the view. Request results reach the view only when they contain the signature file.
 */
package app.sign.decline;

import com.belrazo.binder.ui.vo.BinderFileVO;

import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.meet.ChatService;
import app.meet.DocumentListLoader;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.model.Document2;
import app.model.Room;
import app.model.SigningRequest;

import java.util.List;

import app.text.StringUtil;

import mvp.BasePresenter;

public class SignStatusPresenterImpl extends BasePresenter<SignStatusView, BinderFileVO> implements
    SignStatusPresenter,
    ChatService.ResultListener {
    private Document2 signatureFile;
    private BinderInteractor fileLoader;
    private ChatService signHandler;
    private DocumentListLoader signatureHelper = new DocumentListLoader();
    private Room binder;

    @Override
    public void cleanup() {
        if (signHandler != null) {
            signHandler.close();
        }
        if (fileLoader != null) {
            fileLoader.disconnect();
        }
        super.cleanup();
    }

    @Override
    public void setBinderFile(BinderFileVO file) {
        this.signatureFile = file.toSignatureFile();
        fileLoader = new BinderInteractor();
    }

    @Override
    public void attachView(SignStatusView view) {
        super.attachView(view);
        // Without a binder id nothing is loaded, and the view is filled straight from the file it
        // already holds.
        if (binder == null || StringUtil.isEmpty(binder.getBinderId())) {
            if (attachedView != null) {
                attachedView.refreshSignees();
            }
        } else {
            // Both callbacks do the same work: replace the handler so only one request stays open,
            // then refresh the view.
            fileLoader.addListener(new RemoteApi.EmptySyncListener() {
                @Override
                public void onStateChanged(boolean on) {
                    if (signHandler != null) {
                        signHandler.close();
                    }
                    signHandler = new BinderFileManager();
                    signHandler.sendRequest(binder, null, SignStatusPresenterImpl.this);
                    signHandler.listPending(null);

                    if (attachedView != null) {
                        attachedView.refreshSignees();
                    }
                }

                @Override
                public void onWarningCode(int warningCode, String message) {
                    if (signHandler != null) {
                        signHandler.close();
                    }
                    signHandler = new BinderFileManager();
                    signHandler.sendRequest(binder, null, SignStatusPresenterImpl.this);
                    signHandler.listPending(null);

                    if (attachedView != null) {
                        attachedView.refreshSignees();
                    }
                }
            });

            String binderId = binder.getBinderId();
            fileLoader.loadBinder(binderId, null);
        }
    }

    /**
     * Failures are ignored.
     */
    @Override
    public void onFailure(List<Document2> currentFiles) {
    }

    @Override
    public void onSuccess(List<Document2> currentFiles) {
        // contains relies on Document2 equality; result lists without the signature file are
        // ignored.
        if (!currentFiles.contains(signatureFile)) {
            return;
        }
        if (attachedView != null) {
            attachedView.refreshSignees();
        }
    }

    @Override
    public void onPartial(List<Document2> currentFiles) {
        // A partial result that includes this file asks the view to show its retry dialog.
        if (!currentFiles.contains(signatureFile)) {
            return;
        }
        if (attachedView != null) {
            attachedView.showRetryDialog();
        }
    }

    @Override
    public Room getBinder() {
        return binder;
    }

    @Override
    public void setBinder(Room binder) {
        this.binder = binder;
    }

    @Override
    public void submitSignature(String binderId, String stepItemId, SigningRequest signee, String selected, String signature, ResultCallback<Void> callback) {
        signatureHelper.reassignSignee(binderId, stepItemId, signee, selected, signature, callback);
    }

}

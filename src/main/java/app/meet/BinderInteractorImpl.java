package app.meet;

import app.core.BoardState;
import app.model.Room;

/**
 * The board interactor as services create it for their own use (files, members of one board).
 * A BinderInteractor.Callback set here is told when loadBinder ends.
 */
public class BinderInteractorImpl extends BinderInteractor {

    private BinderInteractor.Callback loadListener;

    public BinderInteractorImpl() {
        super();
    }

    public BinderInteractorImpl(Room room) {
        super(room);
    }

    public void setCallback(BinderInteractor.Callback callback) {
        this.loadListener = callback;
    }

    /** The binder once loaded. */
    public Room getBinder() {
        return getAccount();
    }

    @Override
    public void loadBinder(String binderId, ResultCallback<BoardState> resultCallback) {
        super.loadBinder(binderId, new ResultCallback<BoardState>() {
            @Override
            public void onSuccess(BoardState state) {
                if (loadListener != null) loadListener.onBinderLoadSuccess(false);
                if (resultCallback != null) resultCallback.onSuccess(state);
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (loadListener != null) loadListener.onBinderLoadFailed(errorCode, message);
                if (resultCallback != null) resultCallback.onError3(errorCode, message);
            }
        });
    }
}

package app.meet;

import app.model.BinderObject;
import app.model.Room;

/**
 * The board interactor as services create it for their own use (files, members of one board).
 * A BinderInteractor.Callback set here is told when loadBinder ends.
 */
public class BinderInteractorImpl extends BinderInteractor {

    public BinderInteractorImpl() {
        super();
    }

    public BinderInteractorImpl(Room room) {
        super(room);
    }

    /** An interactor for the binder the object names. */
    public BinderInteractorImpl(BinderObject binder) {
        super(new Room(binder.getObjectId()));
    }

    /** The binder once loaded. */
    public Room getBinder() {
        return getAccount();
    }
}

package app.meet;

import app.model.Room;

/**
 * The board interactor as services create it for their own use (files, members of one board).
 */
public class BinderInteractorImpl extends BinderInteractor {

    public BinderInteractorImpl() {
        super();
    }

    public BinderInteractorImpl(Room room) {
        super(room);
    }
}

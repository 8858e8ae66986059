package app.meet;

import app.model.Room;

/**
 * The board interactor as the screens create it: for a board (Room) or, before a board is chosen,
 * for none.
 */
public class BinderControllerImpl extends BinderInteractor {

    public BinderControllerImpl() {
        super();
    }

    public BinderControllerImpl(Room room) {
        super(room);
    }
}

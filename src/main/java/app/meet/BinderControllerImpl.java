package app.meet;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.model.Room;

/**
 * The board interactor as the screens create it: for a board (Room) or, before a board is chosen,
 * for none.
 */
public class BinderControllerImpl extends BinderInteractor implements ViewModelProvider.Factory {

    public BinderControllerImpl() {
        super();
    }

    public BinderControllerImpl(Room room) {
        super(room);
    }

    /** As a view-model factory (the sign-in pages use it so): builds the model with its no-argument constructor. */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        try {
            return modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + modelClass.getName(), e);
        }
    }
}

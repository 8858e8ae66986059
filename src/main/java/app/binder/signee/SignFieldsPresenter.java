/*
 * Declares the operations a signing-fields screen drives on its presenter, typed to SignFieldsView
 * and a Room; setSignFlow and setView are aliases for init and attachView.
 */
package app.binder.signee;

import app.model.Document2;
import app.model.Room;
import app.model.SigningRequest;
import app.model.User;

import app.meet.ResultCallback;

import app.mvp.Presenter;

import java.util.List;

public interface SignFieldsPresenter extends Presenter<SignFieldsView, Room> {
    void setSignEnabled(boolean enabled);

    void changeSignMode(boolean enabled, ResultCallback<Void> callback);

    void setSignDocument(Document2 document);

    void setTemplateFields(List<SigningRequest> fields);

    void saveFields(List<User> selectFields);

    void setOwnSigning(boolean enabled);

    void deleteSignDocument();

    void setBaseDocument(Document2 document);

    void refresh();

    void finishSigning();

    /** The room whose board holds the sign document. */
    default void setSignFlow(Room room) {
        init(room);
    }

    /**
     * In SignFieldsPresenterImpl, attachView uses the service built by init, so setSignFlow must
     * come first.
     */
    default void setView(SignFieldsView view) {
        attachView(view);
    }
}

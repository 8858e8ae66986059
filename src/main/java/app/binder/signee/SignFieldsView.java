/*
 * Declares the screen callbacks the signing-fields presenter uses to show progress, errors, the
 * signee list and document, and button states.
 */
package app.binder.signee;

import app.model.Document2;
import app.model.User;

import java.util.List;

import app.mvp.BaseView;

public interface SignFieldsView extends BaseView {
    void showError();

    void showFields(List<User> selectFields);

    void setCanSign(boolean signByOrder);

    void setSignButtonEnabled(boolean enabled);

    void showDocument(String binderId, Document2 document);

    void setSaveButtonEnabled(boolean enabled);

    void refreshSignStatus();

    void showSignCompleted();
}

/*
 * View contract that shows a list of the user's binders.
 */
package app.editor;

import app.mvp.BaseView;
import app.model.UserBinder;

import java.util.List;

public interface BinderListView extends BaseView {

    void showBinders(List<UserBinder> userBinders);
}

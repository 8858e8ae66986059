/*
 * Presenter contract for a binder list that reacts when a binder is picked.
 */
package app.editor;

import app.mvp.Presenter;
import app.model.BinderObject;

public interface BinderListPresenter extends Presenter<BinderListView, Void> {

    void onBinderSelected(BinderObject binder);
}

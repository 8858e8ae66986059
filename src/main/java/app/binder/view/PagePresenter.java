/*
 * Presenter contract bound to a PageView and attached to a BinderFile.
 */
package app.binder.view;

import app.model.BinderFile;

import app.mvp.Presenter;

public interface PagePresenter extends Presenter<PageView, BinderFile> {

}

/*
 * A Presenter typed with SrPresenterView and UserBinder that declares no methods of its own.
 */
package app.chat;

import app.model.UserBinder;

import app.mvp.Presenter;

public interface SrPresenter extends Presenter<SrPresenterView, UserBinder> {
}

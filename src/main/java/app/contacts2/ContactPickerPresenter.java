/*
 * Presenter contract for the picker: receives the picked contact and a position listener.
 */
package app.contacts2;

import app.model.UserRelation;

import app.mvp.Presenter;

public interface ContactPickerPresenter extends Presenter<ContactPickerView, PositionListener> {
    void setPositionListener(PositionListener listener);

    void onContactSelected(UserRelation contact);
}

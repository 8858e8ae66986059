/*
 * Presenter for the steps screen; attach hands over its StepsView.
 */
package app.steps;

import app.mvp.Presenter;

public interface StepsPresenter extends Presenter<StepsView, Void> {
    void attach(StepsView view);
}

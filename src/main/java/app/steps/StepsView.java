/*
 * Callbacks StepsPresenterImpl uses to draw the steps screen: a header, one of five progress
 * states, the step list, and close when the transaction goes away.
 */
package app.steps;

import app.model.Transaction.TransactionStep;

import java.util.Collection;

import app.mvp.BaseView;

public interface StepsView extends BaseView {
    void showWaiting(boolean hasActive);

    void showInProgress(int waitCount, int total);

    void showPartialProgress(int waitCount, boolean hasActive);

    void close();

    void showCompletedProgress(int waitCount, boolean hasActive);

    void setItems(Collection<TransactionStep> ts);

    void showHeader(int row, String title, int waitCount, int total);

    void showReady(boolean hasActive);
}

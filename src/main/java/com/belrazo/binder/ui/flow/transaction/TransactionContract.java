package com.belrazo.binder.ui.flow.transaction;

import app.model.Room;
import app.model.Transaction;
import transaction.TransactionPresenter;
import transaction.TransactionView;

/**
 * The transaction details screen and its presenter: the view is the first commit's
 * transaction.TransactionView, the presenter the first commit's transaction.TransactionPresenter
 * with the calls the details screen makes under the names it uses.
 */
public interface TransactionContract {

    interface View extends TransactionView {
    }

    class PresenterImpl extends TransactionPresenter {
        /** The view token of a template's temporary board (a workflow step not created yet). */
        private String tempBinderViewToken;
        private Room templateBinder;

        /** A new reminder time for the transaction (0 clears it). */
        public void updateRemindTime(long remindTime) {
            setTimestamp(remindTime);
        }

        /** Carries out a step's action: resultCode 20 done, 30 declined, 50 reopened, -1 none. */
        public void commitAction(Transaction.TransactionStep step, Transaction.ApprovalAction action, int resultCode,
                                 String pin, String privateKey) {
            submitStepWithResult(step, action, resultCode, pin, privateKey);
        }

        /** Marks the step as done without a button (manual complete). */
        public void completeStep(Transaction.TransactionStep step) {
            submitStep(step);
        }

        /** Asks the step's assignees again: the step's reminder is sent with the current time. */
        public void sendReminder() {
            setTimestamp(System.currentTimeMillis());
        }

        /** The transaction was deleted from the screen: nothing is listened to any more. */
        public void onTransactionDeleted() {
            stopAttachmentListening();
            unregisterListener();
            if (view != null) {
                view.close();
            }
        }

        public void setTempBinderViewToken(String token) {
            tempBinderViewToken = token;
        }

        /** The board a template's transaction lives in: the loaded board. */
        public Room getTemplateBinder() {
            return templateBinder != null ? templateBinder : getBinder2();
        }

        public Transaction getTemplateTransaction() {
            return getTransaction();
        }

    }
}

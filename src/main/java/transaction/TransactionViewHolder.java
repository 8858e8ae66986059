package transaction;

import java.util.List;

import app.meet.ResultCallback;
import app.model.Transaction;

/**
 * A transaction's details header. Its listener is the screen that carries out what the header's
 * buttons ask for, through the transaction presenter.
 */
public final class TransactionViewHolder {
    private TransactionViewHolder() {
    }

    public interface Listener {
        /**
         * A step button was pressed: userAction is 20 (done/approve), 30 (decline), 50 (reopen) or
         * -1 (no step result); pin and dataJson go with the step's submission when set.
         */
        void onDoAction(Transaction.TransactionStep step, Transaction.ApprovalAction action, int userAction, String pin, String dataJson);

        /** The steps are to be reopened (upload requests with several steps). */
        void onReopen(List<Transaction.TransactionStep> steps, Transaction.ApprovalAction action);

        /** A launch button: the launch data is posted with the step result. */
        void onLaunch(Transaction.TransactionStep step, Transaction.ApprovalAction action, int userAction, String launchData);

        /** Asks the user to prove who they are before a step button acts (the callback hears the answer). */
        void verifyAuthentication(ResultCallback<Void> callback);

        /** The assignee read attachments: customData is the step's custom data with their ids. */
        void onReadAttachments(Transaction.TransactionStep step, Transaction.ApprovalAction action, String customData);
    }
}

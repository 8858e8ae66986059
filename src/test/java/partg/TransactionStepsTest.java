package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.flow2.ActionData;
import app.flow2.ApprovalStepData;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TransactionListInteractor;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.model.Transaction2;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.transaction.TransactionPresenterImpl;
import app.transaction.TransactionView;

/**
 * G1.8: a transaction made in a conversation shows on its transaction screen among the open ones;
 * once its only step is submitted by the assignee it completes, and the screen opened on it shows
 * it among the completed ones.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionStepsTest {

    static class Screen implements TransactionView {
        List<Transaction2> shown = new ArrayList<>();

        @Override
        public void showTransactions(List<Transaction2> list) {
            shown = list;
        }

        @Override
        public void closeView() {
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }
    }

    private static List<Transaction2> open(Transaction launch) {
        TransactionPresenterImpl presenter = new TransactionPresenterImpl();
        Screen screen = new Screen();
        presenter.initialize(launch);
        presenter.attachView(screen);
        presenter.loadTransactions();
        presenter.unregister();
        return screen.shown;
    }

    @Test
    public void submittedStepCompletesTheTransaction() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String me = client.getUserId();
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Lease");
        String userBoard = client.send(create, null).getData().getString("id");
        UserBinder binder = new UserBinder();
        binder.setId(userBoard);
        binder.setIdentifier(me);
        AppContext.getInstance().setCurrentUserBinder(binder);
        String board = binder.getInnerBoardId();

        ActionData data = new ActionData();
        data.type = 20;
        data.title = " Sign the lease ";
        data.subTitle = "Unit 4";
        ApprovalStepData step = new ApprovalStepData();
        step.user = new BinderMember(board, me);
        step.order = 1;
        step.actions.add(new Transaction.ApprovalAction("ok", "branding", "Approve", "", "approved", false, true, false, ""));
        data.steps.add(step);
        TransactionListInteractor service = new TransactionListInteractor();
        service.setBinder(new Room(board));
        Transaction[] created = {null};
        service.createTransactionFromData(data, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                created[0] = t;
            }
        });
        assertEquals("Sign the lease", created[0].getTitle());

        List<Transaction2> shown = open(created[0]);
        assertEquals(1, shown.size());
        Transaction2 tx = shown.get(0);
        assertTrue(tx.isOpen());

        Transaction.TransactionStep only = tx.getSteps().get(0);
        Transaction.ApprovalAction approve = only.getActions().get(0);
        approve.selected = true;
        Transaction.TransactionStep pressed = new Transaction.TransactionStep(board, only.getId()) {
            @Override
            public List<Transaction.ApprovalAction> getActions() {
                return List.of(approve);
            }
        };
        boolean[] submitted = {false};
        tx.submitStep(pressed, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                submitted[0] = true;
            }
        });
        assertTrue(submitted[0]);
        assertTrue(created[0].isCompleted());
        assertEquals(List.of(tx), open(created[0]));
    }
}

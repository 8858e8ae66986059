package partg1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.flow2.ActionData;
import app.flow2.ApprovalStepData;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TransactionListInteractor;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.steps.StepsFragment;

import java.util.List;

/**
 * G1.8: a transaction's steps screen opens on the group whose turn it is: the first order number
 * with a step still to act; once that step is submitted, the next group.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionStepsScreenTest {

    private static ApprovalStepData step(String board, String userId, int order) {
        ApprovalStepData step = new ApprovalStepData();
        step.user = new BinderMember(board, userId);
        step.order = order;
        step.actions.add(new Transaction.ApprovalAction("ok", "branding", "Approve", "", "approved", false, true, false, ""));
        return step;
    }

    private static AppCompatActivity show(Transaction tx) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        activity.setTheme(activity.getResources().getIdentifier("Theme.D.NoActionBar", "style", activity.getPackageName()));
        controller.setup();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, StepsFragment.newInstance(tx, false)).commitNow();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void opensOnTheGroupWhoseTurnItIs() {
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
        data.title = "Sign the lease";
        data.steps.add(step(board, me, 1));
        data.steps.add(step(board, me, 2));
        TransactionListInteractor service = new TransactionListInteractor();
        service.setBinder(new Room(board));
        Transaction[] created = {null};
        service.createTransactionFromData(data, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                created[0] = t;
            }
        });
        Transaction tx = created[0];

        AppCompatActivity screen = show(tx);
        assertEquals("Step 1", ((TextView) screen.findViewById(IdRes.stepsOrderNumber)).getText().toString());
        assertEquals(1, ((RecyclerView) screen.findViewById(IdRes.stepsList)).getAdapter().getItemCount());

        List<Transaction.TransactionStep> steps = tx.getSteps();
        Transaction.TransactionStep first = steps.get(0).getOrderNumber() == 1 ? steps.get(0) : steps.get(1);
        Transaction.ApprovalAction approve = first.getActions().get(0);
        approve.selected = true;
        Transaction.TransactionStep pressed = new Transaction.TransactionStep(board, first.getId()) {
            @Override
            public List<Transaction.ApprovalAction> getActions() {
                return List.of(approve);
            }
        };
        boolean[] submitted = {false};
        // the conversation's only transaction, as its transaction list holds it
        app.model.Transaction2 listed = binder.getTransactions().get(0);
        listed.submitStep(pressed, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                submitted[0] = true;
            }
        });
        assertTrue(submitted[0]);

        screen = show(Transaction.of(tx.getObjectId(), tx.getId()));
        assertEquals("Step 2", ((TextView) screen.findViewById(IdRes.stepsOrderNumber)).getText().toString());
    }
}

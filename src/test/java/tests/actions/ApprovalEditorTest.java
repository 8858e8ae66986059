package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import app.action.Assignee;
import app.api.ApiClient;
import app.approval.ApprovalViewModel;
import app.meet.ServiceTestAccounts;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import com.belrazo.binder.ui.action.CommitStatus;
import df.AssigneeOption;
import df.AssigneeOrder;

/**
 * An approval sent to two people at once, either of whom may decide, is created with one
 * step each (same order), their shared step group saying "anyone", and Decline/Approve buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalEditorTest {

    private static String newBoard(ApiClient client, String name) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        return client.send(create, null).getData().getString("board_id");
    }

    @Test
    public void parallelApprovalForAnyoneOfTwo() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String ann = client.getUserId();
        String board = newBoard(client, "Budget");
        String draft = newBoard(client, "draft");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", Collections.singletonList(bob));
        assertTrue(client.send(invite, null).isSuccess());

        ApprovalViewModel editor = new ApprovalViewModel();
        assertTrue(editor.isSupportMultiAssignees());
        editor.setBinder(new Room(board));
        editor.getTempBinder().setObjectId(draft);
        editor.getActionData().title = "Approve the Q3 budget";
        editor.getActionData().signingOrder = AssigneeOrder.PARALLEL;
        editor.getActionData().assigneeOptions = AssigneeOption.ANYONE;
        editor.getAssignees().add(new Assignee(null, new BinderMember(board, ann)));
        editor.getAssignees().add(new Assignee(null, new BinderMember(board, bob)));
        editor.prepareAction();
        editor.commit();
        ShadowLooper.idleMainLooper();

        assertEquals(CommitStatus.COMMITTED, editor.getCommitFlag().getValue());
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        List<ResponseData> made = client.send(list, null).getData().getList("transactions");
        assertEquals(1, made.size());
        Transaction approval = new Transaction(board, made.get(0).getString("id"));
        assertEquals("Approve the Q3 budget", approval.getTitle());
        List<Transaction.TransactionStep> steps = approval.getSteps();
        assertEquals(2, steps.size());
        assertEquals(ann, steps.get(0).getAssignee().getUserId());
        assertEquals(bob, steps.get(1).getAssignee().getUserId());
        assertEquals(steps.get(0).getOrder(), steps.get(1).getOrder());
        assertEquals("Approve", steps.get(1).getActions().get(1).title);
        assertTrue(approval.isParallel());
        assertEquals(10, approval.getStepGroups().get(0).getCompletionType());
    }

    @Test
    public void renamingAnApprovalFinishesTheEdit() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String ann = client.getUserId();
        String board = newBoard(client, "Budget");
        String draft = newBoard(client, "draft");
        ApprovalViewModel editor = new ApprovalViewModel();
        editor.setBinder(new Room(board));
        editor.getTempBinder().setObjectId(draft);
        editor.getActionData().title = "Approve the Q3 budget";
        editor.getAssignees().add(new Assignee(null, new BinderMember(board, ann)));
        editor.prepareAction();
        editor.commit();
        ShadowLooper.idleMainLooper();
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        String id = client.send(list, null).getData().getList("transactions").get(0).getString("id");
        Transaction approval = new Transaction(board, id);

        ApprovalViewModel edit = new ApprovalViewModel();
        edit.setBinder(new Room(board));
        edit.getTempBinder().setObjectId(draft);
        edit.setActiveItem(approval);
        edit.getActionData().title = "Approve the Q4 budget";
        Transaction.TransactionStep step = approval.getSteps().get(0);
        edit.getAssignees().add(new Assignee(step.getId(), step.getAssignee()));
        edit.commit();
        ShadowLooper.idleMainLooper();

        assertEquals(CommitStatus.COMMITTED, edit.getCommitFlag().getValue());
        assertEquals("Approve the Q4 budget", new Transaction(board, id).getTitle());
    }
}

package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import acknowledgement.AcknowledgeReviewPresenter;
import acknowledgement.AcknowledgeReviewView;
import app.api.ApiClient;
import app.flow2.ActionData;
import app.flow2.ApprovalStepData;
import app.meet.TransactionSession;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TransactionListInteractor;
import app.model.Binder2;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;

/**
 * An acknowledgement request carries the file to read; its review screen lists that file
 * and shows one attached later; once the assignee acknowledges, the request is complete.
 */
@RunWith(RobolectricTestRunner.class)
public class AcknowledgementTest {

    static class Review implements AcknowledgeReviewView {
        List<Binder2> shown = new ArrayList<>();

        @Override public void setAttachments(List<? extends Binder2> list) { shown = new ArrayList<>(list); }
        @Override public void addAttachments(List<Binder2> list) { shown.addAll(list); }
        @Override public void refreshAttachments(List<Binder2> list) { }
        @Override public void removeAttachments(List<Binder2> list) { shown.removeAll(list); }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
    }

    private static String upload(ApiClient client, String board, String name) {
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(board);
        upload.addParam("name", name);
        return client.send(upload, null).getData().getString("id");
    }

    @Test
    public void acknowledgedRequestCompletes() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String me = client.getUserId();
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Site");
        String board = client.send(create, null).getData().getString("board_id");

        ActionData data = new ActionData();
        data.type = 20;
        data.title = "Read the safety rules";
        ApprovalStepData step = new ApprovalStepData();
        step.assignee = new BinderMember(board, me);
        step.actions.add(new Transaction.ApprovalAction("ack", "branding", "Acknowledge", "", "acknowledged", false, true, false, ""));
        data.steps.add(step);
        TransactionListInteractor service = new TransactionListInteractor();
        service.setBinder(new Room(board));
        Transaction[] made = {null};
        service.createTransactionFromData(data, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                made[0] = t;
            }
        });
        Transaction ack = made[0];
        service.addAttachments(null, ack, Collections.singletonList(new BinderFile(board, upload(client, board, "rules.pdf"))), null);

        AcknowledgeReviewPresenter review = new AcknowledgeReviewPresenter();
        Review view = new Review();
        review.initWith(ack);
        review.bindView(view);
        assertEquals(1, view.shown.size());
        TransactionSession session = new TransactionSession();
        session.setItemsListener(ack, null);
        session.attachFile(new BinderFile(board, upload(client, board, "map.pdf")), false, null);
        assertEquals(2, view.shown.size());

        Transaction.TransactionStep only = ack.getSteps().get(0);
        boolean[] done = {false};
        session.setStepAction(only, only.getActions().get(0), "acknowledged", new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                done[0] = true;
            }
        });
        assertTrue(done[0]);
        assertTrue(ack.isCompleted());
        review.detachView();
        session.close();
    }
}

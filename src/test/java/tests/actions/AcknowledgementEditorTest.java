package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import acknowledgement.AcknowledgementViewModel;
import app.action.Assignee;
import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;

/**
 * An acknowledgement that must be read through is created with that flag on its step's
 * button; turning the flag off in the editor patches only that button.
 */
@RunWith(RobolectricTestRunner.class)
public class AcknowledgementEditorTest {

    @Test
    public void forceReadingIsSetAndCleared() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String me = client.getUserId();
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Site"), null).getData().getString("board_id");
        String draft = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "draft"), null).getData().getString("board_id");

        AcknowledgementViewModel editor = new AcknowledgementViewModel();
        editor.setBinder(new Room(board));
        editor.getTempBinder().setObjectId(draft);
        editor.getActionData().title = "Read the safety rules";
        editor.setForceReading(true);
        editor.getAssignees().add(new Assignee(null, new BinderMember(board, me)));
        editor.prepareAction();
        editor.commit();
        ShadowLooper.idleMainLooper();

        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        Transaction ack = new Transaction(board, client.send(list, null).getData().getList("transactions").get(0).getString("id"));
        Transaction.ApprovalAction button = ack.getSteps().get(0).getActions().get(0);
        assertEquals("Acknowledge", button.title);
        assertTrue(button.isForceReading());

        AcknowledgementViewModel edit = new AcknowledgementViewModel();
        edit.setBinder(new Room(board));
        edit.getTempBinder().setObjectId(draft);
        edit.setActiveItem(ack);
        edit.createSourceItem();
        assertTrue(edit.getForceReading());
        edit.setForceReading(false);
        edit.commit();
        ShadowLooper.idleMainLooper();

        assertEquals(1, ack.getSteps().size());
        assertEquals(me, ack.getSteps().get(0).getAssignee().getUserId());
        assertFalse(ack.getSteps().get(0).getActions().get(0).isForceReading());
        assertEquals("Read the safety rules", ack.getTitle());
    }
}

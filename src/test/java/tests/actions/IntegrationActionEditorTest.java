package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.action.Assignee;
import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import com.belrazo.binder.ui.action.CommitStatus;
import com.belrazo.binder.ui.integration.JumioViewModel;
import com.belrazo.binder.ui.meetingrequest.MeetRequestViewModel;

/**
 * The new-action screen's Jumio and meeting-request editors make their action in the
 * conversation - a Jumio verification (type 78, integration "Jumio") with a Verify step for the
 * assignee, and a meeting request (type 40) carrying the meeting's length.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrationActionEditorTest {

    private static String newBoard(ApiClient client, String name) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        return client.send(create, null).getData().getString("board_id");
    }

    private static List<ResponseData> transactions(ApiClient client, String board) {
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        return client.send(list, null).getData().getList("transactions");
    }

    @Test
    public void jumioVerificationIsMadeForTheAssignee() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String me = client.getUserId();
        String board = newBoard(client, "Onboarding");
        String draft = newBoard(client, "draft");

        JumioViewModel editor = new JumioViewModel();
        editor.setBinder(new Room(board));
        editor.getTempBinder().setObjectId(draft);
        editor.getActionData().title = "Verify your identity";
        editor.getAssignees().add(new Assignee(null, new BinderMember(board, me)));
        editor.prepareAction();
        editor.commit();
        ShadowLooper.idleMainLooper();

        assertEquals(CommitStatus.COMMITTED, editor.getCommitFlag().getValue());
        List<ResponseData> list = transactions(client, board);
        assertEquals(1, list.size());
        Transaction action = new Transaction(board, list.get(0).getString("id"));
        assertEquals("Verify your identity", action.getTitle());
        assertEquals("Jumio", action.getIntegrationService());
        assertEquals(me, action.getSteps().get(0).getAssignee().getUserId());
        assertEquals("Verify", action.getSteps().get(0).getActions().get(0).title);
    }

    @Test
    public void meetingRequestCarriesItsLength() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw", "Bo", "B").isSuccess());
        String me = client.getUserId();
        String board = newBoard(client, "Sales");
        String draft = newBoard(client, "draft");

        MeetRequestViewModel editor = new MeetRequestViewModel();
        editor.setBinder(new Room(board));
        editor.getTempBinder().setObjectId(draft);
        editor.getActionData().title = "Intro call";
        editor.getMeetRequest().setDuration(45);
        editor.getAssignees().add(new Assignee(null, new BinderMember(board, me)));
        editor.prepareAction();

        assertEquals(45, new JSONObject(editor.getActionData().customData).getInt("duration"));
        editor.commit();
        ShadowLooper.idleMainLooper();

        assertEquals(CommitStatus.COMMITTED, editor.getCommitFlag().getValue());
        List<ResponseData> list = transactions(client, board);
        assertEquals(1, list.size());
        Transaction action = new Transaction(board, list.get(0).getString("id"));
        assertEquals("Intro call", action.getTitle());
        assertEquals(1, action.getSteps().size());
    }
}

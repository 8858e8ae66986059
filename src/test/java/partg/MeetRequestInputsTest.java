package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.action.Assignee;
import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.model.BinderMember;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import com.belrazo.binder.ui.meetingrequest.MeetRequestViewModel;
import meetrequest.MeetRequestInputsFragment;

/**
 * A meeting request's inputs page: the duration typed there goes into the request that Send
 * creates in the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetRequestInputsTest {

    @Test
    public void typedDurationIsSent() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        String me = client.getUserId();
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Kickoff"), null).getData().getString("board_id");
        String draft = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "draft"), null).getData().getString("board_id");

        MeetRequestViewModel request = new MeetRequestViewModel();
        request.setBinder(new Room(board));
        request.getTempBinder().setObjectId(draft);
        request.getActionData().title = "Plan the kickoff";
        request.getAssignees().add(new Assignee(null, new BinderMember(board, me)));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MeetRequestInputsFragment.create(request), MeetRequestInputsFragment.TAG).commitNow();
        EditText duration = activity.findViewById(IdRes.meet_request_inputs_duration);
        assertEquals("30", duration.getText().toString());
        duration.setText("45");
        activity.findViewById(IdRes.action_inputs_send).performClick();
        ShadowLooper.idleMainLooper();

        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        ResponseData made = client.send(list, null).getData().getList("transactions").get(0);
        assertEquals("Plan the kickoff", made.getString("title"));
        assertEquals(45, new JSONObject(made.getString("custom_data")).getInt("duration"));
    }
}

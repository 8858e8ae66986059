package partg1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;


import com.belrazo.binder.ui.action.ActionDetailsActivity;
import com.talmelor.summitven.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.Transaction;
import app.protocol.ApiRequest;
import java.util.List;
import partc.LaunchApp;

/**
 * G1.8/G1.4: an approval assigned to me opens, the way transaction rows open their flow
 * (BinderNavigator.openFlow), on the transaction details screen (ActionDetailsFragment, registered
 * for flows); its Approve button submits my step, the screen then reads approved, and the Actions
 * tab beneath no longer lists it under Your turn.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TransactionDetailsScreenTest {

    @Test
    public void approvingFromTheDetailsScreenCompletesMyStep() throws Exception {
        Transaction tx = pressOnDetailsScreen(10, "Approve the lease", "Approve", "ACTION_TYPE_APPROVE", "Approved");
        Transaction.TransactionStep mine = Transaction.of(tx.getObjectId(), tx.getId()).getSteps().get(0);
        assertTrue("status " + mine.getStatus(), mine.isCompleted());
    }

    /**
     * Creates an action of mine (type, title, one step with one button), taps its row on the Actions tab, taps the button that reads
     * button on its details screen, and checks the screen then reads result and Your turn drops it.
     */
    private static Transaction pressOnDetailsScreen(int type, String name, String button, String actionType, String result) throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String me = client.getUserId();
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Lease");
        String board = client.send(create, null).getData().getString("board_id");

        JSONArray stepButtons = new JSONArray().put(new Transaction.ApprovalAction("ok", "branding", button, "", button,
                false, true, false, actionType).toJson());
        ApiRequest action = new ApiRequest("CREATE_TRANSACTION");
        action.setObjectId(board);
        action.addParam("title", name);
        action.addParam("type", type);
        action.addParam("status", 10);
        action.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", me).put("order_number", 1).put("actions", stepButtons)));
        Transaction tx = Transaction.of(board, client.send(action, null).getData().getString("id"));

        // the app is started; a tap on the transaction's row in the Actions tab opens its flow
        // through the navigator, which starts the screen registered for flows
        partg.ActionScreens.Opened opened = partg.ActionScreens.openFromActionsTab(name);
        assertTrue(opened.screen instanceof ActionDetailsActivity);
        assertEquals(name, String.valueOf(((TextView) opened.screen.findViewById(R.id.tv_action_title)).getText()));
        partg.ConversationScreens.tap(opened.screen.getWindow().getDecorView(), button);
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        // the screen shows the outcome as it comes
        partg.ConversationScreens.layout(opened.screen);
        assertNotNull("the screen says " + result, partg.ConversationScreens.find(opened.screen.getWindow().getDecorView(), result));
        // and the Actions tab beneath no longer lists it as my turn
        List<String> mine = partg.ActionScreens.yourTurn(opened.main);
        LaunchApp.screenshot(opened.main, "g-approve-tab.png");
        assertTrue("still my turn: " + mine, !mine.contains(name));
        return tx;
    }
}

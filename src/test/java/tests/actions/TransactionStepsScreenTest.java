package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.Transaction;
import app.steps.ItemGroup;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.actions.ActionScreens;
import tests.actions.ConversationScreens;

/**
 * A transaction of mine in two groups, tapped on the Home tab's action list, opens its
 * conversation and then its steps screen, which shows the group whose turn it is: the first, and
 * once I approve my step there on the action's details screen, the second; approving that one too
 * completes the transaction, which then leaves Your turn on the Actions tab.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TransactionStepsScreenTest {

    @Test
    public void homeRowOpensTheTransactionsSteps() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Lease");
        String board = client.send(create, null).getData().getString("board_id");
        JSONArray approve = new JSONArray().put(new JSONObject().put("id", "ok").put("title", "Approve")
                .put("primary", true).put("action_type", "ACTION_TYPE_APPROVE"));
        ApiRequest action = new ApiRequest("CREATE_TRANSACTION");
        action.setObjectId(board);
        action.addParam("title", "Sign the lease");
        action.addParam("type", 10);
        action.addParam("status", 10);
        action.addParam("steps", new JSONArray()
                .put(new JSONObject().put("assignee", client.getUserId()).put("type", 10).put("order_number", 1).put("actions", approve))
                .put(new JSONObject().put("assignee", client.getUserId()).put("type", 10).put("order_number", 2).put("actions", approve)));
        String tx = client.send(action, null).getData().getString("id");

        Activity steps = openSteps();
        assertEquals("Sign the lease", String.valueOf(((Toolbar) steps.findViewById(R.id.toolbar)).getTitle()));
        TextView order = steps.findViewById(R.id.stepsOrderNumber);
        assertEquals("Step 1", String.valueOf(order.getText()));
        assertEquals(View.VISIBLE, order.getVisibility());
        assertEquals(1, ((RecyclerView) steps.findViewById(R.id.stepsList)).getAdapter().getItemCount());
        steps.finish();

        // my first step, approved on the action's details screen, opens the steps on the second group
        approve();
        assertEquals(20, Transaction.of(board, tx).getSteps().get(0).getStatus());
        assertTrue(Transaction.of(board, tx).isOpen());
        steps = openSteps();
        LaunchApp.screenshot(steps, "g-transaction-steps.png");
        assertEquals("Step 2", String.valueOf(((TextView) steps.findViewById(R.id.stepsOrderNumber)).getText()));
        steps.finish();

        ActionScreens.Opened last = approve();
        assertTrue(Transaction.of(board, tx).isCompleted());
        // the Actions tab beneath no longer lists it as my turn
        assertTrue(!ActionScreens.yourTurn(last.main).contains("Sign the lease"));
    }

    /** A group whose every step is done reads as complete, not as pending. */
    @Test
    public void aGroupOfDoneStepsIsComplete() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Lease"), null)
                .getData().getString("board_id");
        ApiRequest action = new ApiRequest("CREATE_TRANSACTION");
        action.setObjectId(board);
        action.addParam("title", "Sign the lease");
        action.addParam("type", 10);
        action.addParam("status", 10);
        action.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", client.getUserId()).put("type", 10)));
        String tx = client.send(action, null).getData().getString("id");
        Transaction.TransactionStep step = Transaction.of(board, tx).getSteps().get(0);
        ApiRequest submit = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        submit.setObjectId(board);
        submit.setItemId(tx);
        submit.addParam("step_id", step.getId());
        submit.addParam("btn_id", "ok");
        assertTrue(client.send(submit, null).isSuccess());

        ItemGroup group = new ItemGroup(0, null, Transaction.of(board, tx).getSteps());
        assertEquals(20, group.getState());
        assertTrue(group.isComplete());
        assertFalse(group.isPending());
    }

    /** From the launcher: the Home tab's row of the transaction, its conversation, then its steps screen. */
    private static Activity openSteps() throws Exception {
        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.findViewById(R.id.dashboard_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ConversationScreens.find(list.getChildAt(i), "Sign the lease") != null) list.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(ConversationScreens.started(main) instanceof OpenChat.ChatActivity);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Activity steps = ConversationScreens.started(main);
        ConversationScreens.layout(steps);
        return steps;
    }

    /** From the launcher: the Actions tab's row of the transaction, its details screen's Approve. */
    private static ActionScreens.Opened approve() throws Exception {
        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Sign the lease");
        ConversationScreens.tap(details.screen.getWindow().getDecorView(), "Approve");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ConversationScreens.layout(details.screen);
        assertNotNull("the screen says Approved", ConversationScreens.find(details.screen.getWindow().getDecorView(), "Approved"));
        details.screen.finish();
        return details;
    }
}

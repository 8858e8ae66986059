package partg1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.talmelor.summitven.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.Transaction;
import app.protocol.ApiRequest;
import partc.LaunchApp;
import partg.ConversationScreens;

/**
 * G1.8: a transaction of mine in two groups, tapped on the Home tab's action list, opens its
 * conversation and then its steps screen, which shows the group whose turn it is: the first, and
 * once my step there is submitted, the second.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionStepsScreenTest {

    @Test
    public void homeRowOpensTheTransactionsSteps() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Lease");
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest action = new ApiRequest("CREATE_TRANSACTION");
        action.setObjectId(board);
        action.addParam("title", "Sign the lease");
        action.addParam("status", 10);
        action.addParam("steps", new JSONArray()
                .put(new JSONObject().put("assignee", client.getUserId()).put("type", 10).put("order_number", 1))
                .put(new JSONObject().put("assignee", client.getUserId()).put("type", 10).put("order_number", 2)));
        String tx = client.send(action, null).getData().getString("id");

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

        Intent open = Shadows.shadowOf(main).peekNextStartedActivity();
        Activity steps = ConversationScreens.started(main);
        ConversationScreens.layout(steps);
        assertEquals("Sign the lease", String.valueOf(((Toolbar) steps.findViewById(R.id.toolbar)).getTitle()));
        TextView order = steps.findViewById(R.id.stepsOrderNumber);
        assertNotNull("the steps screen is shown", order);
        assertEquals("Step 1", String.valueOf(order.getText()));
        assertEquals(View.VISIBLE, order.getVisibility());
        assertEquals(1, ((RecyclerView) steps.findViewById(R.id.stepsList)).getAdapter().getItemCount());

        // once my first step is submitted, the screen opens on the second group
        ApiRequest submit = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        submit.setBoardId(board);
        submit.setItemId(tx);
        submit.addParam("step_id", Transaction.of(board, tx).getSteps().get(0).getId());
        submit.addParam("btn_id", "ok");
        assertTrue(client.send(submit, null).isSuccess());
        steps.finish();
        steps = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Step 2", String.valueOf(((TextView) steps.findViewById(R.id.stepsOrderNumber)).getText()));
    }
}

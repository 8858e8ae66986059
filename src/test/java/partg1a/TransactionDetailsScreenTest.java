package partg1a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.action.ActionDetailsActivity;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.Transaction;
import app.protocol.ApiRequest;
import partc.LaunchApp;

/**
 * G1.8/G1.4: an approval assigned to me opens, the way transaction rows open their flow
 * (BinderNavigator.openFlow), on the transaction details screen (ActionDetailsFragment, registered
 * for flows); its Approve button submits my step, and the screen then reads approved.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsScreenTest {

    @Test
    public void approvingFromTheDetailsScreenCompletesMyStep() throws Exception {
        Transaction tx = pressOnDetailsScreen(10, "Approve the lease", "Approve", "ACTION_TYPE_APPROVE", "Approved");
        Transaction.TransactionStep mine = Transaction.of(tx.getObjectId(), tx.getId()).getSteps().get(0);
        assertTrue("status " + mine.getStatus(), mine.isCompleted());
    }

    /**
     * Creates an action of mine (type, title, one step with one button), taps its row on the Actions tab, taps the button that reads
     * button on its details screen, and checks the screen then reads result.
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
        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        com.google.android.material.bottomnavigation.BottomNavigationView nav = main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_actions);
        ShadowLooper.idleMainLooper();
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_actions)
                .getView().findViewById(R.id.recyclerview_actions);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && name.contentEquals(rowTitle.getText())) row = list.getChildAt(i);
        }
        assertNotNull("the approval is listed", row);
        row.performClick();
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(ActionDetailsActivity.class.getName(), open.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<ActionDetailsActivity> first =
                Robolectric.buildActivity(ActionDetailsActivity.class, open).setup();
        ActionDetailsActivity screen = first.get();
        ShadowLooper.idleMainLooper();
        Fragment details = screen.getSupportFragmentManager().findFragmentByTag(ActionDetailsActivity.TAG);
        assertTrue(details instanceof ActionDetailsFragment);
        RecyclerView detailsList = screen.findViewById(R.id.rv_transaction_details);
        detailsList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        detailsList.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();

        TextView title = screen.findViewById(R.id.tv_action_title);
        assertEquals(name, String.valueOf(title.getText()));
        LinearLayout buttons = screen.findViewById(R.id.layout_actions);
        Button pressed = null;
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = buttons.getChildAt(i).findViewById(R.id.btn_action);
            if (b != null && b.isEnabled() && button.contentEquals(b.getText())) pressed = b;
        }
        assertNotNull("my step offers " + button, pressed);
        pressed.performClick();
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        // the screen shows the outcome as it comes
        detailsList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        detailsList.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        assertNotNull("the screen says " + result, partg.ConversationScreens.find(screen.getWindow().getDecorView(), result));
        first.destroy();
        return tx;
    }
}

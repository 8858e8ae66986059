package tests.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.conversation.WorkflowStepsFragment;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;

/**
 * From the app's start: Ann's flow with Bo shows under its own name on the Home tab; its row
 * opens the flow conversation, whose Flows tab lists the flow's steps in order.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FlowStepsTabTest {

    static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static String step(ApiClient client, String board, String name, float order, String assignee) {
        ApiRequest add = new ApiRequest("ADD_WORKFLOW_STEP");
        add.setBinderId(board);
        add.addParam("name", name);
        add.addParam("order_number", order);
        add.addParam("assignees", Arrays.asList(assignee));
        return client.send(add, null).getData().getString("step_id");
    }

    @Test
    public void homeFlowRowOpensTheFlowWhoseFlowsTabListsItsSteps() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Acme onboarding").addParam("type", 100L), null)
                .getData().getString("board_id");
        List<String> steps = Arrays.asList(step(client, board, "Sign the contract", 2f, bo),
                step(client, board, "Send the contract", 1f, client.getUserId()));
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setBinderId(board);
        workflow.addParam("title", "Client onboarding");
        workflow.addParam("steps", steps);
        assertTrue(client.send(workflow, null).isSuccess());
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", Arrays.asList(bo));
        assertTrue(client.send(invite, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home);
        RecyclerView list = layout(home.getView().findViewById(R.id.overview_list));
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.flow_title);
            if (title != null) {
                assertEquals("Acme onboarding", title.getText().toString());
                row = list.getChildAt(i);
            }
        }
        assertNotNull("the flow is listed", row);
        row.performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        OpenChat.ChatActivity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = chat.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getId() == 3) tabs.selectTab(tabs.getTabAt(i));
        }
        ShadowLooper.idleMainLooper();
        WorkflowStepsFragment flowTab = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof WorkflowStepsFragment) flowTab = (WorkflowStepsFragment) child;
            }
        }
        assertNotNull("the Flows tab shows the flow's steps", flowTab);
        RecyclerView stepList = layout((RecyclerView) flowTab.getView());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < stepList.getChildCount(); i++) {
            rows.add(((TextView) stepList.getChildAt(i)).getText().toString());
        }
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("Send the contract") && rows.get(1).startsWith("Sign the contract - Bo"));
        LaunchApp.screenshot(chat, "g2-flow-steps.png");
    }
}

package tests.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.flowlibrary.CreateFlowConversationActivity;
import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.flowlibrary.UseFlowTemplateActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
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
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import tests.start.LaunchApp;
import tests.actions.ActionScreens;
import tests.actions.ConversationScreens;

/**
 * From the app's start: the Home tab's Flow library button lists the org's flow templates;
 * a template opens its preview, which lists its steps in order, and Use starts the new flow
 * conversation's setup, whose role is assigned to the user, and creates the flow conversation: its chat tells
 * the flow started, and Home, shown meanwhile, counts and lists its steps waiting on the user; its Flows tab's steps open
 * their details (a to-do deleted there closes them and leaves Home's count; an approval offers its one action).
 * A running flow's actions wait on their assignee on the Actions tab and Home.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FlowLibraryTest {

    private static String step(ApiClient client, String board, String name, float order, String assignee, boolean todo) {
        ApiRequest add = new ApiRequest("ADD_WORKFLOW_STEP");
        add.setBinderId(board);
        add.addParam("name", name);
        add.addParam("order_number", order);
        add.addParam("assignees", Arrays.asList(assignee));
        // a to-do step, or an approval step whose one step offers Approve
        if (todo) add.addParam("type", 60L).addParam("todo", "{\"name\":\"" + name
                + "\",\"note\":\"Both copies\",\"assignee_user_id\":\"" + assignee + "\"}");
        else add.addParam("type", 40L).addParam("transaction", "{\"title\":\"" + name + "\",\"steps\":[{\"assignee_user_id\":\"" + assignee
                + "\",\"actions\":[{\"id\":\"ok\",\"title\":\"Approve\",\"primary\":true,\"action_type\":\"ACTION_TYPE_APPROVE\"}]}]}");
        return client.send(add, null).getData().getString("step_id");
    }

    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    @Test
    public void homeOpensTheLibraryWhoseTemplatePreviewsAndIsUsed() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ResponseData board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Onboarding").addParam("type", 200L), null).getData();
        String templateBoard = board.getString("board_id");
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setBinderId(templateBoard);
        workflow.addParam("is_template", true);
        workflow.addParam("title", "Client onboarding");
        workflow.addParam("roles", "[{\"name\":\"Client\",\"label\":\"Client\"}]");
        workflow.addParam("steps", Arrays.asList(step(client, templateBoard, "Sign the contract", 2f, "${Client}", true),
                step(client, templateBoard, "Send the contract", 1f, client.getUserId(), false)));
        assertTrue(client.send(workflow, null).isSuccess());
        ApiRequest mark = new ApiRequest("UPDATE_USER_BOARD");
        mark.setItemId(board.getString("id"));
        mark.addParam("workflow_template_name", "Client onboarding");
        assertTrue(client.send(mark, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ((BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home);
        home.getView().findViewById(R.id.overview_flow_library).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FlowLibraryActivity.class.getName(), open.getComponent().getClassName());
        FlowLibraryActivity library = Robolectric.buildActivity(FlowLibraryActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        View template = null;
        StringBuilder listed = new StringBuilder();
        for (View row : rows(library.findViewById(R.id.rv_templates))) {
            TextView title = row.findViewById(R.id.title);
            listed.append(title == null ? "-" : title.getText()).append('|');
            if (title != null && "Client onboarding".contentEquals(title.getText())) template = row;
        }
        assertNotNull("the template is listed: " + listed, template);
        assertEquals("Owner: Ann A", ((TextView) template.findViewById(R.id.detail)).getText().toString());
        LaunchApp.screenshot(library, "g2-flow-library.png");
        template.performClick();
        Intent preview = Shadows.shadowOf(library).getNextStartedActivity();
        assertEquals(UseFlowTemplateActivity.class.getName(), preview.getComponent().getClassName());
        UseFlowTemplateActivity use = Robolectric.buildActivity(UseFlowTemplateActivity.class, preview).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> steps = new ArrayList<>();
        RecyclerView stepList = null;
        for (Fragment f : use.getSupportFragmentManager().getFragments()) {
            if (f.getView() instanceof RecyclerView) stepList = (RecyclerView) f.getView();
        }
        for (View row : rows(stepList)) steps.add(((TextView) row).getText().toString());
        assertEquals(2, steps.size());
        assertTrue(steps.toString(), steps.get(0).startsWith("Send the contract") && steps.get(1).equals("Sign the contract - Client"));
        LaunchApp.screenshot(use, "g2-template-preview.png");
        stepList.getChildAt(1).performClick();
        Intent todo = Shadows.shadowOf(use).getNextStartedActivity();
        assertEquals(NewActionActivity.class.getName(), todo.getComponent().getClassName());
        assertEquals("Both copies", todo.getStringExtra("action_description"));

        ((androidx.appcompat.widget.Toolbar) use.findViewById(R.id.toolbar)).getMenu().findItem(1001).getActionView().findViewById(R.id.btn_menu).performClick();
        Intent create = Shadows.shadowOf(use).getNextStartedActivity();
        assertEquals(CreateFlowConversationActivity.class.getName(), create.getComponent().getClassName());
        CreateFlowConversationActivity setup = Robolectric.buildActivity(CreateFlowConversationActivity.class, create).setup().get();
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(setup);
        LaunchApp.screenshot(setup, "g2-assign-roles.png");
        assertEquals("", setup.getSupportActionBar().getTitle().toString());
        View role = rows(setup.findViewById(R.id.rv_roles)).get(0);
        assertEquals("Client", ((TextView) role.findViewById(R.id.tv_role_name)).getText().toString());

        androidx.appcompat.widget.Toolbar bar = setup.findViewById(R.id.toolbar);
        bar.getMenu().findItem(1000).getActionView().findViewById(R.id.btn_menu).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) setup.findViewById(R.id.et_title)).setText("Acme onboarding");
        bar.getMenu().findItem(1000).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(setup);
        LaunchApp.screenshot(setup, "g2-flow-preview.png");
        assertEquals("Preview Your Flow", ((TextView) setup.findViewById(R.id.toolbar_title)).getText().toString());
        bar.getMenu().findItem(1001).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        Intent flow = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the new flow conversation opens", flow);
        android.app.Activity conversation = Robolectric.buildActivity(Class.forName(flow.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), flow).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(ConversationScreens.find(conversation.getWindow().getDecorView(), "Acme onboarding"));
        // its chat tells the flow started under "created this conversation"
        ConversationScreens.layout(conversation);
        LaunchApp.screenshot(conversation, "g2-flow-chat.png");
        assertNotNull(ConversationScreens.find(conversation.getWindow().getDecorView(), "Ann A started the flow Client onboarding"));
        // Home, shown under it, counts the flow's two steps waiting on Ann
        ConversationScreens.layout(main);
        LaunchApp.screenshot(main, "g2-home-after-flow.png");
        assertNotNull(ConversationScreens.find(main.getWindow().getDecorView(), "2 open (0 overdue, 0 due today)"));
        // and its list below shows them
        RecyclerView overview = home.getView().findViewById(R.id.overview_list);
        rows(overview);
        assertNotNull(ConversationScreens.find(overview, "Send the contract"));
        ConversationScreens.tab(conversation, "Flows");
        ConversationScreens.layout(conversation);
        LaunchApp.screenshot(conversation, "g2-created-flow.png");
        // the flow's steps open their own copies' details, to be done
        ConversationScreens.find(conversation.getWindow().getDecorView(), "Sign the contract - Ann A").performClick();
        android.app.Activity todoScreen = ConversationScreens.started(conversation);
        ConversationScreens.layout(todoScreen);
        LaunchApp.screenshot(todoScreen, "g2-flow-todo.png");
        assertEquals("Sign the contract", ((TextView) todoScreen.findViewById(R.id.gF)).getText().toString());
        assertNotNull(ConversationScreens.find(todoScreen.getWindow().getDecorView(), "Mark as complete"));
        // deleted there, the to-do's details close
        Shadows.shadowOf(todoScreen).clickMenuItem(1002);
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("the details close", todoScreen.isFinishing());
        // and Home no longer counts it
        ConversationScreens.layout(main);
        assertNotNull(ConversationScreens.find(main.getWindow().getDecorView(), "1 open (0 overdue, 0 due today)"));
        ConversationScreens.find(conversation.getWindow().getDecorView(), "Send the contract - Ann A").performClick();
        android.app.Activity approvalScreen = ConversationScreens.started(conversation);
        ConversationScreens.layout(approvalScreen);
        LaunchApp.screenshot(approvalScreen, "g2-flow-approval.png");
        assertNotNull(ConversationScreens.find(approvalScreen.getWindow().getDecorView(), "Send the contract"));
        assertNotNull(ConversationScreens.find(approvalScreen.getWindow().getDecorView(), "Approve"));
        assertNull("no button beside its one action's", approvalScreen.findViewById(R.id.btn_action_more));
    }

    /**
     * A running flow's to-do and approval for Ann wait on her on the Actions tab and Home, her step for Bo waits under
     * Pending; each opens its details from the Actions tab, and done it leaves Your turn.
     */
    @Test
    public void runningFlowsActionsWaitOnTheirAssignee() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Acme onboarding").addParam("type", 100L), null)
                .getData().getString("board_id");
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setBinderId(board);
        workflow.addParam("title", "Client onboarding");
        workflow.addParam("steps", Arrays.asList(step(client, board, "Send the contract", 1f, client.getUserId(), false),
                step(client, board, "Sign the contract", 2f, client.getUserId(), true), step(client, board, "Pay the deposit", 3f, bo, true)));
        assertTrue(client.send(workflow, null).isSuccess());
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("user_ids", Arrays.asList(bo)).setBinderId(board), null).isSuccess());

        ActionScreens.Opened todo = ActionScreens.openFromActionsTab("Sign the contract");
        LaunchApp.screenshot(todo.screen, "g2-flow-todo-details.png");
        // Home counts the to-do and the approval waiting on her, not Bo's step
        BottomNavigationView nav = todo.main.findViewById(R.id.main_bottom_nav);
        nav.setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(todo.main);
        LaunchApp.screenshot(todo.main, "g2-flow-home.png");
        assertNotNull(ConversationScreens.find(todo.main.getWindow().getDecorView(), "2 open (0 overdue, 0 due today)"));
        RecyclerView home = todo.main.findViewById(R.id.dashboard_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < home.getChildCount(); i++) {
            TextView name = home.getChildAt(i).findViewById(R.id.gz);
            if (name != null) rows.add(name.getText().toString());
        }
        assertEquals(Arrays.asList("Send the contract", "Sign the contract"), rows);
        nav.setSelectedItemId(R.id.tab_actions);
        ConversationScreens.tap(todo.screen.getWindow().getDecorView(), "Mark as complete");
        ShadowLooper.idleMainLooper();
        // its details' header then reads it completed
        ConversationScreens.layout(todo.screen);
        LaunchApp.screenshot(todo.screen, "g2-flow-todo-completed.png");
        assertEquals(todo.screen.getString(R.string.E4), ((TextView) todo.screen.findViewById(R.id.br)).getText().toString());
        todo.screen.finish();
        assertEquals(Arrays.asList("Send the contract"), ActionScreens.yourTurn(todo.main));
        ConversationScreens.layout(todo.main);
        LaunchApp.screenshot(todo.main, "g2-flow-actions-tab.png");
        assertNotNull("Bo's step waits under Pending", ConversationScreens.find(todo.main.getWindow().getDecorView(), "Pay the deposit"));

        ActionScreens.Opened approval = ActionScreens.openFromActionsTab("Send the contract");
        LaunchApp.screenshot(approval.screen, "g2-flow-approval-details.png");
        // approved while Home shows, its count follows
        BottomNavigationView bar = approval.main.findViewById(R.id.main_bottom_nav);
        bar.setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        ConversationScreens.tap(approval.screen.getWindow().getDecorView(), "Approve");
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        ConversationScreens.layout(approval.main);
        LaunchApp.screenshot(approval.main, "g2-flow-home-followed.png");
        assertNotNull(ConversationScreens.find(approval.main.getWindow().getDecorView(), "0 open (0 overdue, 0 due today)"));
        bar.setSelectedItemId(R.id.tab_actions);
        approval.screen.finish();
        assertTrue(!ActionScreens.yourTurn(approval.main).contains("Send the contract"));
    }
}

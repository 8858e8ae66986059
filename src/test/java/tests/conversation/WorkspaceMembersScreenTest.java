package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tests.start.LaunchApp.findList;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity;
import com.belrazo.binder.ui.freemium.settings.WSSettingActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/**
 * From the app's start: a workspace's row of the Chats tab opens the project
 * screen; its members drawer opens the workspace's members page, its title the workspace's
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WorkspaceMembersScreenTest {

    private static RecyclerView layout(View root) {
        RecyclerView list = root.findViewById(R.id.rv_members);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && title.getText().toString().contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    private static List<String> members(ApiClient client, String board) {
        List<String> ids = new ArrayList<>();
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(board);
        read.addParam("property", "users");
        for (app.protocol.ResponseData d : client.send(read, null).getData().getList("users")) {
            ids.add(d.getString("user_id"));
        }
        return ids;
    }

    /** Starts the app and taps the workspace's row of the Chats tab: the project screen opens. */
    private static InternalProjectActivity openProject(String name) throws Exception {
        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        View workspaceRow = null;
        for (View r : TimelineTabTest.rows(main)) {
            if (TimelineTabTest.title((com.belrazo.mepsdk.timeline.ChatItemView) r).contains(name)) workspaceRow = r;
        }
        assertNotNull(workspaceRow);
        workspaceRow.performClick();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(InternalProjectActivity.class.getName(), opened.getComponent().getClassName());
        InternalProjectActivity projectScreen = Robolectric.buildActivity(InternalProjectActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        return projectScreen;
    }

    /** The project's title opens the workspace's settings, whose archive button archives it. */
    @Test
    public void projectTitleOpensSettingsWhichArchive() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        String board = TimelineTabTest.createChat(client, "Studio");
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(board);
        project.addParam("is_project", true);
        project.addParam("email_address", "studio@boards.example.com");
        assertTrue(client.send(project, null).isSuccess());

        InternalProjectActivity projectScreen = openProject("Studio");
        TextView title = projectScreen.findViewById(R.id.project_title);
        assertEquals("Studio", title.getText().toString());
        title.performClick();
        Intent settingsIntent = Shadows.shadowOf(projectScreen).getNextStartedActivity();
        assertEquals(WSSettingActivity.class.getName(), settingsIntent.getComponent().getClassName());
        WSSettingActivity settings = Robolectric.buildActivity(WSSettingActivity.class, settingsIntent).setup().get();
        ShadowLooper.idleMainLooper();

        LaunchApp.screenshot(settings, "e2-ws-settings.png");
        View root = settings.getWindow().getDecorView();
        // the owner's leave-or-delete button reads Delete
        assertEquals(View.VISIBLE, root.findViewById(R.id.leave).getVisibility());
        assertEquals(settings.getString(R.string.Delete), ((TextView) root.findViewById(R.id.leave)).getText().toString());
        // the email entry reads the workspace's address
        assertEquals("studio@boards.example.com", ((TextView) root.findViewById(R.id.email)).getText().toString());
        // The notification choice is saved on the user's entry of the workspace
        root.findViewById(R.id.option_none).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((android.widget.RadioButton) root.findViewById(R.id.option_none)).isChecked());
        assertTrue(!((android.widget.RadioButton) root.findViewById(R.id.option_all)).isChecked());
        root.findViewById(R.id.archive).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("An archived workspace can be opened again only in the web app.", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.dismiss();

        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(client.getUserId());
        read.addParam("property", "boards");
        Boolean archived = null;
        for (app.protocol.ResponseData d : client.send(read, null).getData().getList("boards")) {
            if (board.equals(d.getString("board_id"))) {
                archived = d.getBoolean("is_archived");
                assertEquals(20L, ((Number) app.api.LocalService.getInstance().readProperty(client.getUserId(), d.getString("id"), "push_notification_level")).longValue());
            }
        }
        assertEquals(Boolean.TRUE, archived);
    }

    /** The members drawer lists the workspace's members and takes one out. */
    @Test
    public void projectScreenOpensMembersWhichListsAndRemoves() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "dee@example.com", "pw-d", "Dee", "D").isSuccess());
        String dee = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        String board = TimelineTabTest.createChat(client, "Studio");
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(board);
        project.addParam("is_project", true);
        assertTrue(client.send(project, null).isSuccess());
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", Arrays.asList(cy, bo));
        assertTrue(client.send(invite, null).isSuccess());

        InternalProjectActivity projectScreen = openProject("Studio");
        View drawer = projectScreen.findViewById(R.id.bottom_drawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        drawer.performClick();
        Intent membersIntent = Shadows.shadowOf(projectScreen).getNextStartedActivity();
        assertEquals(WorkspaceMembersActivity.class.getName(), membersIntent.getComponent().getClassName());
        WorkspaceMembersActivity membersScreen = Robolectric.buildActivity(WorkspaceMembersActivity.class, membersIntent).setup().get();
        ShadowLooper.idleMainLooper();

        // titled with a back arrow above the list, no stray field; each row's more button carries its word
        LaunchApp.screenshot(membersScreen, "e2-ws-members.png");
        assertEquals(null, membersScreen.getSupportActionBar());
        androidx.appcompat.widget.Toolbar bar = membersScreen.findViewById(R.id.toolbar);
        assertEquals(membersScreen.getString(R.string.e2_members), String.valueOf(bar.getTitle()));
        assertNotNull(bar.getNavigationIcon());
        assertEquals(null, membersScreen.findViewById(R.id.role_name));
        assertTrue(bar.getBottom() <= membersScreen.findViewById(R.id.rv_members).getTop());
        RecyclerView list = layout(membersScreen.getWindow().getDecorView());
        assertNotNull("Tia listed in " + texts(list), row(list, "Tia"));
        assertEquals(R.drawable.e2_word_more, Shadows.shadowOf(((android.widget.ImageView) row(list, "Tia").findViewById(R.id.iv_more)).getDrawable()).getCreatedFromResId());
        // each member's avatar shows a picture: the initials image the service makes
        android.graphics.drawable.Drawable avatar = ((android.widget.ImageView) row(list, "Bo").findViewById(R.id.cv_avatar)).getDrawable();
        assertTrue("Bo's avatar drawn", avatar != null && avatar.getIntrinsicWidth() > 0);
        // only the owner reads OWNER
        assertEquals(View.VISIBLE, row(list, "Tia").findViewById(R.id.iv_owner).getVisibility());
        assertEquals(View.GONE, row(list, "Bo").findViewById(R.id.iv_owner).getVisibility());
        // the user comes first, then the others by name
        List<String> order = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View member = list.getChildAt(i);
            if (member.findViewById(R.id.iv_more) != null) order.add(((TextView) member.findViewById(R.id.tv_title)).getText().toString());
        }
        assertEquals("member order " + order, 3, order.size());
        assertTrue("member order " + order, order.get(0).startsWith("Tia") && order.get(1).startsWith("Bo") && order.get(2).startsWith("Cy"));
        // the list's invite action sits to the right of its count, and picks Dee, who is invited in
        View count = row(list, membersScreen.getResources().getQuantityString(R.plurals.member_count, 3, 3));
        int[] title = new int[2], action = new int[2];
        count.findViewById(R.id.tv_title).getLocationOnScreen(title);
        count.findViewById(R.id.tv_action).getLocationOnScreen(action);
        assertTrue("Invite beside the count", action[0] > title[0]);
        count.findViewById(R.id.tv_action).performClick();
        Intent pick = Shadows.shadowOf(membersScreen).getNextStartedActivity();
        assertEquals(com.belrazo.mepsdk.profile.presence.SelectUserActivity.class.getName(), pick.getComponent().getClassName());
        app.model.User picked = new app.model.User();
        picked.setObjectId(dee); // the picked contact, a user read as its own object
        Intent result = new Intent().putExtra("UserObjectVO", parcel.ParcelUtils.wrap(com.belrazo.binder.ui.vo.UserObjectVO.from(picked)));
        Shadows.shadowOf(membersScreen).receiveResult(pick, android.app.Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertTrue("members: " + members(client, board), members(client, board).contains(dee));
        assertNotNull("Dee listed", row(layout(membersScreen.getWindow().getDecorView()), "Dee"));

        list = layout(membersScreen.getWindow().getDecorView());
        View boRow = row(list, "Bo");
        assertNotNull("Bo listed", boRow);

        boRow.findViewById(R.id.iv_more).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        android.widget.ListView items = findList(popup.getContentView());
        int remove = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (membersScreen.getString(R.string.member_action_manage).equals(String.valueOf(items.getAdapter().getItem(i)))) remove = i;
        }
        assertTrue("menu has the remove item", remove >= 0);
        items.performItemClick(null, remove, items.getAdapter().getItemId(remove));
        ShadowLooper.idleMainLooper();

        List<String> left = members(client, board);
        assertTrue("members left: " + left, !left.contains(bo) && left.contains(cy) && left.contains(client.getUserId()));
        list = layout(membersScreen.getWindow().getDecorView());
        assertEquals(null, row(list, "Bo"));
    }

    /** Change role: the members page's roles section assigns Bo to the workspace's Client role. */
    @Test
    public void rolesSectionAssignsAMemberToARole() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        // three members, so the workspace keeps its own name in the Chats tab
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        String board = TimelineTabTest.createChat(client, "Studio");
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(board);
        project.addParam("is_project", true);
        assertTrue(client.send(project, null).isSuccess());
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", Arrays.asList(bo, cy));
        assertTrue(client.send(invite, null).isSuccess());

        InternalProjectActivity projectScreen = openProject("Studio");
        // the workspace's flow, with a role nobody fills yet
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setBinderId(board);
        workflow.addParam("roles", "[{\"name\":\"client\",\"label\":\"Client\"}]");
        String workflowId = client.send(workflow, null).getData().getString("workflow_id");
        projectScreen.findViewById(R.id.bottom_drawer).performClick();
        Intent membersIntent = Shadows.shadowOf(projectScreen).getNextStartedActivity();
        WorkspaceMembersActivity membersScreen = Robolectric.buildActivity(WorkspaceMembersActivity.class, membersIntent).setup().get();
        ShadowLooper.idleMainLooper();
        View roles = row(layout(membersScreen.getWindow().getDecorView()), membersScreen.getString(R.string.share_list_title));
        assertNotNull("roles section", roles);
        roles.findViewById(R.id.tv_action).performClick();
        ShadowLooper.idleMainLooper();

        RecyclerView assignees = membersScreen.findViewById(R.id.rv_assignee_users);
        assignees.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        assignees.layout(0, 0, 1080, 2000);
        assertEquals("Client", ((TextView) assignees.getChildAt(0).findViewById(R.id.tv_role_name)).getText().toString());
        assignees.getChildAt(0).findViewById(R.id.cl_select).performClick();
        Intent pick = Shadows.shadowOf(membersScreen).getNextStartedActivity();
        assertEquals(com.belrazo.mepsdk.profile.presence.SelectUserActivity.class.getName(), pick.getComponent().getClassName());
        app.model.User picked = new app.model.User();
        picked.setObjectId(bo);
        Intent result = new Intent().putExtra("UserObjectVO", parcel.ParcelUtils.wrap(com.belrazo.binder.ui.vo.UserObjectVO.from(picked)));
        Shadows.shadowOf(membersScreen).receiveResult(pick, android.app.Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        membersScreen.findViewById(R.id.btn_submit).performClick();
        ShadowLooper.idleMainLooper();

        org.json.JSONObject client0 = new org.json.JSONArray(String.valueOf(
                app.api.LocalService.getInstance().readProperty(board, workflowId, "roles"))).getJSONObject(0);
        assertEquals("client", client0.getString("name"));
        assertEquals(bo, client0.getString("value"));
    }

    /** The members page made again (the screen turned) still opens its roles page. */
    @Test
    public void rolesSectionOpensAfterTheScreenTurns() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        String board = TimelineTabTest.createChat(client, "Studio");
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(board);
        project.addParam("is_project", true);
        assertTrue(client.send(project, null).isSuccess());

        InternalProjectActivity projectScreen = openProject("Studio");
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setBinderId(board);
        workflow.addParam("roles", "[{\"name\":\"client\",\"label\":\"Client\"}]");
        assertTrue(client.send(workflow, null).isSuccess());
        projectScreen.findViewById(R.id.bottom_drawer).performClick();
        Intent membersIntent = Shadows.shadowOf(projectScreen).getNextStartedActivity();
        WorkspaceMembersActivity membersScreen = Robolectric.buildActivity(WorkspaceMembersActivity.class, membersIntent)
                .setup().recreate().get();
        ShadowLooper.idleMainLooper();
        View roles = row(layout(membersScreen.getWindow().getDecorView()), membersScreen.getString(R.string.share_list_title));
        assertNotNull("roles section", roles);
        roles.findViewById(R.id.tv_action).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull("the roles page opens", membersScreen.findViewById(R.id.rv_assignee_users));
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            b.append("[");
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            b.append("]");
        }
        return b.toString();
    }
}

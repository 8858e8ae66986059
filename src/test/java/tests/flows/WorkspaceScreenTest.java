package tests.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.binder.ui.freemium.settings.WSSettingActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.Room;
import app.protocol.ApiRequest;
import app.workspace.EditWorkspaceFragment;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;
import tests.actions.ConversationScreens;

/**
 * From the app's start: a workspace's row opens the project page, which shows the
 * workspace's conversation; its settings' menu edits the workspace's name and description.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WorkspaceScreenTest {

    @Test
    public void projectPageShowsTheWorkspaceWhoseSettingsEditIt() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String board = tiasStudio(client);

        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, "Studio").performClick();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(InternalProjectActivity.class.getName(), opened.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<InternalProjectActivity> pageShown = Robolectric.buildActivity(InternalProjectActivity.class, opened).setup();
        InternalProjectActivity page = pageShown.get();
        ShadowLooper.idleMainLooper();
        Fragment shown = page.getSupportFragmentManager().findFragmentById(R.id.project_container);
        assertTrue("the page shows the workspace's conversation", shown instanceof BinderFragment);
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.tab_layout).getVisibility());

        LaunchApp.screenshot(page, "g2-project-page.png");
        assertEquals("the page reads its title once", 1, count(page.getWindow().getDecorView(), "Studio"));
        ((TextView) page.findViewById(R.id.project_title)).performClick();
        WSSettingActivity settings = Robolectric.buildActivity(WSSettingActivity.class,
                Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // the settings' menu: Edit name and description
        assertTrue(((androidx.appcompat.widget.Toolbar) settings.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ws_edit, 0));
        Intent edit = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), edit.getComponent().getClassName());
        MXStackActivity editScreen = Robolectric.buildActivity(MXStackActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(editScreen.getString(R.string.Px), ((androidx.appcompat.widget.Toolbar) editScreen.findViewById(R.id.yx)).getTitle().toString());
        Fragment editor = null;
        for (Fragment f : editScreen.getSupportFragmentManager().getFragments()) {
            if (f instanceof EditWorkspaceFragment) editor = f;
        }
        assertNotNull(editor);
        EditText name = editScreen.findViewById(R.id.bb);
        assertEquals("Studio", name.getText().toString());
        name.setText("Studio West");
        ((EditText) editScreen.findViewById(R.id.Da)).setText("Photo shoots");
        // the save button sits on the toolbar, not in its overflow menu
        tests.actions.ConversationScreens.layout(editScreen);
        assertTrue(((androidx.appcompat.widget.Toolbar) editScreen.findViewById(R.id.yx)).getMenu().findItem(R.id.wm).getActionView().isShown());
        ((androidx.appcompat.widget.Toolbar) editScreen.findViewById(R.id.yx)).getMenu().findItem(R.id.wm)
                .getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();

        Room saved = new Room(board);
        assertEquals("Studio West", saved.getName());
        assertEquals("Photo shoots", saved.getDescription());
        // both screens read the new name
        LaunchApp.screenshot(settings, "g2-renamed-settings.png");
        assertEquals(1, count(settings.getWindow().getDecorView(), "Studio West"));
        pageShown.pause().resume();  // back on the page
        assertEquals("Studio West", ((TextView) page.findViewById(R.id.project_title)).getText().toString());
    }

    /** The workspace settings' Archive archives it, and the button then offers Unarchive. */
    @Test
    public void settingsArchiveTheWorkspace() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String board = tiasStudio(client);
        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, "Studio").performClick();
        android.app.Activity page = ConversationScreens.started(main);
        ((TextView) page.findViewById(R.id.project_title)).performClick();
        android.app.Activity settings = ConversationScreens.started(page);
        ConversationScreens.tap(settings.getWindow().getDecorView(), "Archive");
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(settings);
        LaunchApp.screenshot(settings, "g2-archived-settings.png");
        assertNotNull(ConversationScreens.find(settings.getWindow().getDecorView(), "Unarchive"));
        assertEquals(0, count(settings.getWindow().getDecorView(), "Archive"));
        for (String entry : client.getStringListProperty(client.getUserId(), "", "boards")) {
            if (board.equals(client.getStringProperty(client.getUserId(), entry, "board_id"))) {
                assertTrue(client.getBooleanProperty(client.getUserId(), entry, "is_archived"));
            }
        }
    }

    /**
     * Home's Flow library offers a blank workspace: its name, then its roles page's Create makes and opens it,
     * its chat without a flow's line.
     */
    @Test
    public void blankWorkspaceIsCreatedFromTheFlowLibrary() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        android.app.Activity library = flowLibrary(client);
        MXStackActivity stack = newBlankWorkspace(library);
        // the form's back arrow closes it; opened again, it makes the workspace
        ((androidx.appcompat.widget.Toolbar) stack.findViewById(R.id.yx)).getChildAt(0).performClick();
        assertTrue("the back arrow closes the form", stack.isFinishing());
        stack = newBlankWorkspace(library);
        ((EditText) stack.findViewById(R.id.bb)).setText("Studio East");
        ((androidx.appcompat.widget.Toolbar) stack.findViewById(R.id.yx)).getMenu().findItem(R.id.wm)
                .getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        tests.actions.ConversationScreens.layout(stack);
        LaunchApp.screenshot(stack, "g2-blank-roles.png");
        androidx.appcompat.widget.Toolbar roles = stack.findViewById(R.id.toolbar);
        // its back arrow returns to the name page, whose Next comes back to it
        roles.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.widget.Toolbar) stack.findViewById(R.id.yx)).getMenu().findItem(R.id.wm)
                .getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        roles = stack.findViewById(R.id.toolbar);
        roles.getMenu().findItem(R.id.menu_create).getActionView().findViewById(R.id.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Activity created = tests.actions.ConversationScreens.started(stack);
        assertNotNull(tests.actions.ConversationScreens.find(created.getWindow().getDecorView(), "Studio East"));
        // its flow, made with its feed suppressed, posts no "started the flow" line to the chat
        ConversationScreens.layout(created);
        assertNull(ConversationScreens.find(created.getWindow().getDecorView(), "Tia T started the flow "));
    }

    /** From the launcher: Home's Flow library. */
    private static android.app.Activity flowLibrary(ApiClient client) throws Exception {
        // the library lists its blank workspace while the org has a template
        ApiRequest mark = new ApiRequest("UPDATE_USER_BOARD");
        mark.setItemId(client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Onboarding"), null).getData().getString("id"));
        mark.addParam("workflow_template_name", "Client onboarding");
        assertTrue(client.send(mark, null).isSuccess());
        MainActivity main = (MainActivity) LaunchApp.launch();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).setSelectedItemId(R.id.tab_home);
        ShadowLooper.idleMainLooper();
        main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_home).getView().findViewById(R.id.overview_flow_library).performClick();
        android.app.Activity library = tests.actions.ConversationScreens.started(main);
        tests.actions.ConversationScreens.layout(library);
        return library;
    }

    /** The library's New blank workspace; the form it opens. */
    private static MXStackActivity newBlankWorkspace(android.app.Activity library) {
        tests.actions.ConversationScreens.find(library.findViewById(R.id.rv_templates), "New blank workspace").performClick();
        return (MXStackActivity) tests.actions.ConversationScreens.started(library);
    }

    private static int count(View v, String text) {
        int n = v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()) ? 1 : 0;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += count(((android.view.ViewGroup) v).getChildAt(i), text);
        }
        return n;
    }

    /** Tia, signed in, with her workspace conversation "Studio"; its board id. */
    private static String tiasStudio(ApiClient client) throws Exception {
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        String board = TimelineTabTest.createChat(client, "Studio");
        ApiRequest project = new ApiRequest("UPDATE_BOARD");
        project.setBinderId(board);
        project.addParam("is_project", true);
        assertTrue(client.send(project, null).isSuccess());
        return board;
    }
}

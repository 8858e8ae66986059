package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.api.ApiClient;
import app.config.R;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.todo.TodoFragment;

/**
 * G1.2: the new-action screen opened for a to-do (action type 200) shows the to-do editor under
 * its title; the title typed there becomes a to-do of the conversation and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class NewActionScreenTest {

    @Test
    public void newTodoFromTheNewActionScreen() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        String board = client.send(create, null).getData().getString("board_id");

        Intent intent = NewActionActivity.createActionIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), board, 200);
        ActivityController<NewActionActivity> controller = Robolectric.buildActivity(NewActionActivity.class, intent).setup();
        NewActionActivity activity = controller.get();
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(editor instanceof TodoFragment);
        assertEquals(activity.getString(R.string.title_todo),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        ((EditText) editor.requireView().findViewById(R.id.todo_title)).setText("Pack the kitchen");
        editor.requireView().findViewById(R.id.todo_commit).performClick();
        ShadowLooper.idleMainLooper();

        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "todos");
        List<ResponseData> todos = client.send(list, null).getData().getList("todos");
        assertEquals(1, todos.size());
        assertEquals("Pack the kitchen", todos.get(0).getString("name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jumioIntegrationOpensItsEditorUnderItsName() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw", "Bo", "B").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Onboarding");
        String board = client.send(create, null).getData().getString("board_id");

        Intent intent = NewActionActivity.IntentFactory.createIntegrationIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), board, "Jumio");
        NewActionActivity activity = Robolectric.buildActivity(NewActionActivity.class, intent).setup().get();
        Fragment editor = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(editor instanceof com.belrazo.binder.ui.integration.JumioFragment);
        assertEquals(activity.getString(R.string.action_editor_new_title, "Jumio"),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(activity.getString(R.string.Jumio_Identity_Verification),
                ((EditText) editor.requireView().findViewById(R.id.action_editor_title)).getText().toString());
    }
}

package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import com.talmelor.summitven.R;
import partc.LaunchApp;

/**
 * G1.3: Ann makes a to-do in her conversation and, asked, assigns it to herself; her Actions tab
 * lists it once under Your turn; its details screen takes the title she edits and its Complete
 * button completes it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TodoAssignToMeTest {

    @Test
    public void todoAssignedToMeIsEditedAndCompleted() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ConversationScreens.groupChat(client, "Move", bo);

        Activity chat = ConversationScreens.open("Bo");
        ConversationScreens.tab(chat, chat.getString(R.string.FILES));
        ConversationScreens.menuItem(chat, R.id.files_add, "New to-do");
        Activity editor = ConversationScreens.started(chat);
        ((EditText) editor.findViewById(R.id.input_title)).setText("Pack the kitchen");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Add assignee");
        ConversationScreens.pickMember(editor, "Ann");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Send");
        assertTrue(editor.isFinishing());

        ActionScreens.Opened todo = ActionScreens.openFromActionsTab("Pack the kitchen");
        assertEquals(Collections.singletonList("Pack the kitchen"), ActionScreens.yourTurn(todo.main));

        Shadows.shadowOf(todo.screen).clickMenuItem(1030);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Activity edit = ConversationScreens.started(todo.screen);
        ((EditText) edit.findViewById(R.id.input_title)).setText("Pack the kitchen and hall");
        ConversationScreens.layout(edit);
        LaunchApp.screenshot(edit, "g-todo-edit.png");
        ConversationScreens.tap(edit.getWindow().getDecorView(), "Save");
        assertTrue(edit.isFinishing());
        ConversationScreens.layout(todo.screen);
        assertEquals("Pack the kitchen and hall", String.valueOf(((TextView) todo.screen.findViewById(R.id.gF)).getText()));

        TextView complete = todo.screen.findViewById(R.id.o2);
        LaunchApp.screenshot(todo.screen, "g-todo-details.png");
        assertEquals("Complete", String.valueOf(complete.getText()));
        complete.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ActionScreens.yourTurn(todo.main).isEmpty());
    }
}

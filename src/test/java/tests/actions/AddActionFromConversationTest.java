package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import app.api.ApiClient;
import app.config.R;
import app.meet.ServiceTestAccounts;
import app.model.WorkflowStep;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import app.util.BinderActionUtil;
import app.util.DateFormatUtils;
import com.belrazo.binder.ui.action.NewActionActivity;
import tests.start.LaunchApp;

/**
 * In a conversation, the files tab's add menu lists the kinds of action; "New to-do" opens
 * the new-action screen, and the to-do typed there is stored in the conversation (a form from the
 * content library's form template: FormFillTest).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AddActionFromConversationTest {

    @Test
    public void newTodoFromTheActionsTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Move", bo, cy);

        Activity chat = ConversationScreens.open("Move");
        ConversationScreens.tab(chat, chat.getString(R.string.FILES));
        ConversationScreens.menuItem(chat, R.id.files_add, "New to-do");

        Activity editor = ConversationScreens.started(chat);
        titleAssignBoAndReview(editor, "Pack the kitchen");
        LaunchApp.screenshot(editor, "g-preview.png");
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Send");
        assertTrue(editor.isFinishing());

        List<ResponseData> made = transactions(client, board);
        assertEquals(1, made.size());
        app.model.Transaction todo = new app.model.Transaction(board, made.get(0).getString("id"));
        assertEquals("Pack the kitchen", todo.getTitle());
        assertEquals(bo, todo.getSteps().get(0).getAssignee().getUserId());
    }

    /**
     * The to-do Ann sent Bo, due in three days, opened from her Actions tab: the
     * reminder date she sets there is kept as her reminder and leaves the to-do's due date as it was.
     */
    @Test
    public void reminderSetOnASentTodoLeavesItsDueDate() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String board = todoSentToBoDueIn(client, 3);
        app.model.Transaction todo = new app.model.Transaction(board, transactions(client, board).get(0).getString("id"));
        long dueDate = todo.getDueDate();

        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Pack the kitchen");
        String dueLine = DateFormatUtils.formatDueDate(details.screen, dueDate, false);
        assertEquals("Set reminder date", String.valueOf(Shadows.shadowOf(details.screen).getOptionsMenu().findItem(1031).getTitle()));
        Shadows.shadowOf(details.screen).clickMenuItem(1031);
        ShadowLooper.idleMainLooper();
        Calendar remind = Calendar.getInstance();
        remind.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(remind.get(Calendar.YEAR), remind.get(Calendar.MONTH), remind.get(Calendar.DAY_OF_MONTH));
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ConversationScreens.layout(details.screen);
        LaunchApp.screenshot(details.screen, "g-todo-reminder-set.png");

        assertNotNull("the due date reads as before", ConversationScreens.find(details.screen.getWindow().getDecorView(), dueLine));
        assertEquals(dueDate, todo.getDueDate());
        Calendar kept = Calendar.getInstance();
        kept.setTimeInMillis(todo.getRemindTime());
        assertEquals(remind.get(Calendar.DAY_OF_YEAR), kept.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, kept.get(Calendar.HOUR_OF_DAY));
        details.screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertEquals("Change reminder date", String.valueOf(Shadows.shadowOf(details.screen).getOptionsMenu().findItem(1031).getTitle()));
    }

    /** Ann's details of the to-do she sent Bo offer to send him a reminder, not to mark it complete. */
    @Test
    public void sentTodoOffersSendReminder() throws Exception {
        todoSentToBoDueIn(ServiceTestAccounts.freshService(), 3);
        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Pack the kitchen");
        assertEquals("Send reminder", String.valueOf(Shadows.shadowOf(details.screen).getOptionsMenu().findItem(1029).getTitle()));
    }

    /** The due date Ann gives the to-do she sends Bo reads on its details, opened from his Actions tab. */
    @Test
    public void dueDateReadsOnTheAssigneesDetails() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String board = todoSentToBoDueIn(client, 3);
        long due = new app.model.Transaction(board, transactions(client, board).get(0).getString("id")).getDueDate();

        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Pack the kitchen");
        ConversationScreens.layout(details.screen);
        LaunchApp.screenshot(details.screen, "g-todo-due-date.png");
        TextView line = (TextView) ConversationScreens.find(details.screen.getWindow().getDecorView(),
                DateFormatUtils.formatDueDate(details.screen, due, false));
        assertNotNull("the due date is on the details", line);
        assertTrue("and can be read", (line.getCurrentTextColor() >>> 24) > 0);
    }

    /** The to-do due tomorrow reads "Tomorrow" on the assignee's Actions tab. */
    @Test
    public void todoDueTomorrowReadsTomorrowOnTheActionsTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        todoSentToBoDueIn(client, 1);
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());
        ActionScreens.Opened opened = ActionScreens.openFromActionsTab("Pack the kitchen");
        assertNotNull("the row reads Tomorrow", ConversationScreens.find(opened.main.getWindow().getDecorView(), "Tomorrow"));
    }

    /**
     * Bo and Ann signed up, Ann in: from the Move chat's Files tab she sends Bo the to-do "Pack the
     * kitchen", its due date (the field, that many days ahead, OK) given in the editor; the chat's board.
     */
    private static String todoSentToBoDueIn(ApiClient client, int days) throws Exception {
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String board = ConversationScreens.groupChat(client, "Move", bo);
        Activity chat = ConversationScreens.open("Move");
        ConversationScreens.tab(chat, chat.getString(R.string.FILES));
        ConversationScreens.menuItem(chat, R.id.files_add, "New to-do");
        Activity editor = ConversationScreens.started(chat);
        editor.findViewById(R.id.et_action_due_date).performClick();
        ShadowLooper.idleMainLooper();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        titleAssignBoAndReview(editor, "Pack the kitchen");
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Send");
        assertTrue(editor.isFinishing());
        return board;
    }

    /**
     * A to-do step added to a flow: its due date is a custom "3 days" from the duration page, which
     * still takes Done after the screen turns.
     */
    @Test
    public void customDueDateOfAFlowStepIsTakenAfterTheScreenTurns() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Onboarding"), null).getData().getString("board_id");
        ApiRequest add = new ApiRequest("ADD_WORKFLOW_STEP");
        add.setBinderId(board);
        add.addParam("name", "Upload the ID");
        add.addParam("order_number", 1f);
        add.addParam("type", 60);
        add.addParam("base_object", board);
        String step = client.send(add, null).getData().getString("step_id");
        Activity flow = Robolectric.setupActivity(androidx.fragment.app.FragmentActivity.class);
        BinderActionUtil.newTransaction(flow, new WorkflowStep(board, step), 79, 100, null);
        ActivityController<NewActionActivity> controller = Robolectric.buildActivity(NewActionActivity.class,
                Shadows.shadowOf(flow).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        controller.get().findViewById(R.id.et_action_due_date).performClick();
        android.widget.ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int custom = options.getAdapter().getCount() - 1;
        options.performItemClick(options.getChildAt(custom), custom, options.getAdapter().getItemId(custom));
        ShadowLooper.idleMainLooper();

        Activity editor = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        ((EditText) editor.findViewById(R.id.et_number)).setText("3");
        Shadows.shadowOf(editor).clickMenuItem(R.id.action_done);
        ShadowLooper.idleMainLooper();
        assertEquals(editor.getString(R.string.Due_in, DateFormatUtils.formatDuration(editor, 3 * 24 * 3600_000L)),
                ((TextView) editor.findViewById(R.id.et_action_due_date)).getText().toString());
    }

    /** On the new-action editor: types the title, Next, assigns Bo, Next to the review. */
    private static void titleAssignBoAndReview(Activity editor, String title) {
        assertTrue(editor instanceof NewActionActivity);
        ((EditText) editor.findViewById(R.id.input_title)).setText(title);
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Add assignee");
        ConversationScreens.pickMember(editor, "Bo");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
    }

    private static List<ResponseData> transactions(ApiClient client, String board) {
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "transactions");
        return client.send(list, null).getData().getList("transactions");
    }
}

package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.api.ApiClient;
import app.config.IdRes;
import app.config.StringRes;
import app.meet.ServiceTestAccounts;
import app.model.BinderFile;
import app.model.Transaction;
import app.protocol.ApiRequest;
import filerequest.FileRequestViewModel;

/**
 * Fay, asked for files, opens the request from her Actions tab and taps Upload; she
 * picks a file from the device, which is uploaded and listed, and submits: the request's upload
 * step is done and holds the file, and the request's details show it completed with the file.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class FileRequestUploadScreenTest {

    @Test
    public void pickedFileIsUploadedAndTheRequestSubmitted() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fay@example.com", "pw", "Fay", "F").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "fay@example.com", "pw").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Audit");
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest ask = new ApiRequest("CREATE_TRANSACTION");
        ask.setObjectId(board);
        ask.addParam("title", "Send last year's receipts");
        ask.addParam("sub_title", "One PDF is enough");
        ask.addParam("type", 30);
        ask.addParam("status", 10);
        ask.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", client.getUserId()).put("order_number", 1)
                .put("actions", new JSONArray().put(FileRequestViewModel.Companion.uploadAction().toJson()))));
        String request = client.send(ask, null).getData().getString("id");

        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Send last year's receipts");
        assertNotNull(ConversationScreens.find(details.screen.getWindow().getDecorView(), "The files show here once they are uploaded."));
        ConversationScreens.tap(details.screen.getWindow().getDecorView(), "Upload");
        Activity activity = ConversationScreens.started(details.screen);
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> true);
        assertEquals("One PDF is enough", ((TextView) activity.findViewById(IdRes.tv_description)).getText().toString());

        FileRequestViewModel model = new androidx.lifecycle.ViewModelProvider((androidx.fragment.app.FragmentActivity) activity).get(FileRequestViewModel.class);
        waitFor(() -> !model.getTempBinder().getName().isEmpty());
        activity.findViewById(IdRes.tv_add_file).performClick();
        waitFor(() -> activity.findViewById(IdRes.fragment_container_files) != null
                && ((ViewGroup) activity.findViewById(IdRes.fragment_container_files)).getChildCount() > 0);
        ViewGroup entries = (ViewGroup) ((ViewGroup) activity.findViewById(IdRes.fragment_container_files)).getChildAt(0);
        View files = null;
        for (int i = 0; i < entries.getChildCount(); i++) {
            if ("Files".contentEquals(((TextView) entries.getChildAt(i)).getText())) files = entries.getChildAt(i);
        }
        assertNotNull(files);
        files.performClick();

        File receipts = new File(app.getCacheDir(), "receipts.pdf");
        try (FileOutputStream out = new FileOutputStream(receipts)) {
            out.write("%PDF-1.4 receipts".getBytes());
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult[] asked = {null};
        waitFor(() -> (asked[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked[0].intent.getAction());
        shadowOf(activity).receiveResult(asked[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipts)));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RecyclerView list = activity.findViewById(IdRes.rv_attachments);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        waitFor(() -> !model.hasUnprocessedFiles());

        ConversationScreens.layout(activity);
        tests.start.LaunchApp.screenshot(activity, "g-file-request-upload.png");
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(IdRes.toolbar);
        View submit = toolbar.getMenu().findItem(IdRes.action_next).getActionView().findViewById(IdRes.btn_menu);
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitFor(activity::isFinishing);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        ConversationScreens.layout(details.screen);
        assertNotNull("the request shows the file", ConversationScreens.find(details.screen.getWindow().getDecorView(), "receipts.pdf"));
        assertNotNull(ConversationScreens.find(details.screen.getWindow().getDecorView(), "Completed"));
        Transaction reread = new Transaction(board, request);
        assertTrue(reread.getSteps().get(0).isCompleted());
        assertEquals("the request holds the uploaded file", 1, reread.getReferences().size());
        assertEquals(BinderFile.class, reread.getReferences().get(0).listReferenceFiles().get(0).getClass());
    }

    /** A submit the service refuses puts the Submit button back on the bar, to try again. */
    @Test
    public void aRefusedSubmitCanBeTriedAgain() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fay@example.com", "pw", "Fay", "F").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "fay@example.com", "pw").isSuccess());
        String board = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Audit"), null).getData().getString("board_id");
        ApiRequest ask = new ApiRequest("CREATE_TRANSACTION");
        ask.setObjectId(board);
        ask.addParam("title", "Send receipts");
        ask.addParam("type", 30);
        ask.addParam("status", 10);
        ask.addParam("steps", new JSONArray().put(new JSONObject().put("assignee", client.getUserId()).put("order_number", 1)
                .put("actions", new JSONArray().put(FileRequestViewModel.Companion.uploadAction().toJson()))));
        String request = client.send(ask, null).getData().getString("id");

        ActionScreens.Opened details = ActionScreens.openFromActionsTab("Send receipts");
        ConversationScreens.tap(details.screen.getWindow().getDecorView(), "Upload");
        Activity activity = ConversationScreens.started(details.screen);
        FileRequestViewModel model = new androidx.lifecycle.ViewModelProvider((androidx.fragment.app.FragmentActivity) activity).get(FileRequestViewModel.class);
        waitFor(() -> !model.getTempBinder().getName().isEmpty());
        activity.findViewById(IdRes.tv_add_file).performClick();
        waitFor(() -> activity.findViewById(IdRes.fragment_container_files) != null
                && ((ViewGroup) activity.findViewById(IdRes.fragment_container_files)).getChildCount() > 0);
        ConversationScreens.tap(activity.findViewById(IdRes.fragment_container_files), "Files");
        File receipts = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipts.pdf");
        try (FileOutputStream out = new FileOutputStream(receipts)) {
            out.write("%PDF-1.4 receipts".getBytes());
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult[] asked = {null};
        waitFor(() -> (asked[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        shadowOf(activity).receiveResult(asked[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipts)));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !model.hasUnprocessedFiles());

        // the step is handed to someone else meanwhile, so the service refuses Fay's submit
        ApiRequest handOver = new ApiRequest("UPDATE_TRANSACTION");
        handOver.setObjectId(board);
        handOver.addParam("transaction_id", request);
        handOver.addParam("steps", new JSONArray().put(new JSONObject()
                .put("step_id", new Transaction(board, request).getSteps().get(0).getId()).put("assignee_user_id", "someone-else")));
        assertTrue(client.send(handOver, null).isSuccess());
        android.view.MenuItem next = ((androidx.appcompat.widget.Toolbar) activity.findViewById(IdRes.toolbar)).getMenu().findItem(IdRes.action_next);
        next.getActionView().findViewById(IdRes.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!activity.isFinishing());
        assertNotNull("the bar offers Submit again", next.getActionView());
        assertNotNull(ConversationScreens.find(next.getActionView(), "Submit"));
    }

    /** The request Ann sends Bo from their chat waits on his upload; her review is not her turn yet. */
    @Test
    public void aSentRequestWaitsOnTheUploadBeforeItsReview() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ConversationScreens.groupChat(client, "Audit", bo);

        Activity chat = ConversationScreens.open("Audit");
        ConversationScreens.tab(chat, chat.getString(StringRes.FILES));
        ConversationScreens.menuItem(chat, IdRes.files_add, "New file request");
        Activity editor = ConversationScreens.started(chat);
        ((EditText) editor.findViewById(IdRes.input_title)).setText("Send last year's receipts");
        for (String step : new String[]{"Next", "Add assignee", "Next", "Send"}) {
            ConversationScreens.layout(editor);
            ConversationScreens.tap(editor.getWindow().getDecorView(), step);
            if (step.equals("Add assignee")) ConversationScreens.pickMember(editor, "Bo");
        }
        assertTrue(editor.isFinishing());

        ActionScreens.Opened mine = ActionScreens.openFromActionsTab("Send last year's receipts");
        ConversationScreens.layout(mine.screen);
        tests.start.LaunchApp.screenshot(mine.screen, "g-file-request-sent.png");
        View confirm = ConversationScreens.find(mine.screen.getWindow().getDecorView(), "Confirm");
        assertTrue("nothing to confirm before Bo uploads", confirm == null || !confirm.isEnabled());
        assertTrue("not my turn", !ActionScreens.yourTurn(mine.main).contains("Send last year's receipts"));
    }

    private boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}

package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.api.ApiClient;
import app.config.IdRes;
import app.flow2.ActionData;
import app.flow2.ApprovalStepData;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TransactionListInteractor;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import filerequest.FileRequestUploadFilesFragment;
import filerequest.FileRequestViewModel;
import parcel.ParcelUtils;

/**
 * G1.6: the person asked for files opens the request (as the action's details open it), picks a
 * file from the device, which is uploaded and listed, and submits: the request's upload step is
 * done.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRequestUploadScreenTest {

    @Test
    public void pickedFileIsUploadedAndTheRequestSubmitted() throws IOException {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fay@example.com", "pw", "Fay", "F").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Audit");
        String board = client.send(create, null).getData().getString("board_id");

        ActionData data = new ActionData();
        data.type = 30;
        data.title = "Send last year's receipts";
        data.description = "One PDF is enough";
        ApprovalStepData step = new ApprovalStepData();
        step.assignee = new BinderMember(board, client.getUserId());
        step.actions.add(FileRequestViewModel.Companion.uploadAction());
        data.steps.add(step);
        TransactionListInteractor service = new TransactionListInteractor();
        service.setBinder(new Room(board));
        Transaction[] made = {null};
        service.createTransactionFromData(data, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                made[0] = t;
            }
        });
        Transaction request = made[0];

        Bundle args = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(request);
        args.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo));
        args.putString("dest_binder_id", board);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = ActivityNavigator.buildIntent(app, MXStackActivity.class,
                FileRequestUploadFilesFragment.class.getName(), args, null);
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        waitFor(() -> true);
        assertEquals("One PDF is enough", ((TextView) activity.findViewById(IdRes.tv_description)).getText().toString());

        FileRequestViewModel model = new androidx.lifecycle.ViewModelProvider(activity).get(FileRequestViewModel.class);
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

        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(IdRes.toolbar);
        View submit = toolbar.getMenu().findItem(IdRes.action_next).getActionView().findViewById(IdRes.btn_menu);
        assertTrue(submit.isEnabled());
        submit.performClick();
        for (int i = 0; i < 200 && (model.getActionState().getValue() == null
                || model.getActionState().getValue() == com.belrazo.binder.ui.action.CommitStatus.COMMITTING); i++) {
            ShadowLooper.idleMainLooper();
        }
        Transaction now = new Transaction(board, request.getId());
        assertEquals("state " + model.getActionState().getValue() + " transaction " + model.getTransaction()
                        + " step status " + now.getSteps().get(0).getStatus(),
                com.belrazo.binder.ui.action.CommitStatus.COMMITTED, model.getActionState().getValue());
        assertEquals(com.belrazo.binder.ui.action.CommitStatus.COMMITTED, model.getActionState().getValue());
        waitFor(activity::isFinishing);
        Transaction reread = new Transaction(board, request.getId());
        assertTrue(reread.getSteps().get(0).isCompleted());
        assertEquals("the request holds the uploaded file", 1, reread.getReferences().size());
        assertEquals(BinderFile.class, reread.getReferences().get(0).listReferenceFiles().get(0).getClass());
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

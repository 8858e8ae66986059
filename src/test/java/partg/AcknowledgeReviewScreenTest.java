package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import acknowledgement.AcknowledgeReviewFragment;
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
import event.BusEvent;
import parcel.ParcelUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * G1.5: the assignee of an acknowledgement opens its review screen (as the action's details open
 * it), reads the attached file, which is then checked, and confirms; the screen hands the read
 * files' sequences back to the action.
 */
@RunWith(RobolectricTestRunner.class)
public class AcknowledgeReviewScreenTest {

    private final List<BusEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(BusEvent event) {
        events.add(event);
    }

    @Test
    public void readFileIsCheckedAndConfirmed() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "eve@example.com", "pw", "Eve", "E").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Plant");
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(board);
        upload.addParam("name", "rules.pdf");
        String fileId = client.send(upload, null).getData().getString("id");

        ActionData data = new ActionData();
        data.type = 20;
        data.title = "Read the rules";
        ApprovalStepData step = new ApprovalStepData();
        step.assignee = new BinderMember(board, client.getUserId());
        step.actions.add(new Transaction.ApprovalAction("ack", "branding", "Acknowledge", "", "acknowledged", false, true, false, ""));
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
        service.addAttachments(null, made[0], Collections.singletonList(new BinderFile(board, fileId)), null);

        Bundle args = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(made[0]);
        args.putParcelable("BinderTransactionVO", ParcelUtils.wrap(vo));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = ActivityNavigator.buildIntent(app, MXStackActivity.class,
                AcknowledgeReviewFragment.class.getName(), args, null);
        MXStackActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        EventBus.getDefault().register(this);
        try {
            ShadowLooper.idleMainLooper();
            RecyclerView list = activity.findViewById(IdRes.recyclerView);
            assertEquals(1, list.getAdapter().getItemCount());
            View row = list.getChildAt(0);
            assertEquals("rules.pdf", ((TextView) row.findViewById(IdRes.file_name)).getText().toString());
            assertEquals(View.INVISIBLE, row.findViewById(IdRes.iv_checked).getVisibility());

            row.performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertNotNull(opened);
            list.getAdapter().notifyDataSetChanged();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(IdRes.iv_checked).getVisibility());

            activity.findViewById(IdRes.btn_submit).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            BusEvent confirmed = null;
            for (BusEvent e : events) {
                if (e.getType() == 210) confirmed = e;
            }
            assertNotNull(confirmed);
            List<?> sequences = (List<?>) confirmed.getPayload();
            assertEquals(1, sequences.size());
            assertTrue(activity.isFinishing());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}

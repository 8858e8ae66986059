package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.config.FeatureFlags;
import app.flow2.ActionData;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TransactionListInteractor;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.form.FormViewModel;
import com.belrazo.binder.ui.form.ViewType;

/**
 * G1.7: a form request made in a conversation is filled on the service's form page for that
 * conversation and the form's number in it; the second form of the conversation gets the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class FormFillTest {

    private static Transaction form(TransactionListInteractor service, String title) {
        ActionData data = new ActionData();
        data.type = 50;
        data.title = title;
        Transaction[] made = {null};
        service.createTransactionFromData(data, new ResultCallback<Transaction>() {
            @Override
            public void onSuccess(Transaction t) {
                made[0] = t;
            }
        });
        return made[0];
    }

    @Test
    public void formOpensItsFillPage() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Intake");
        String board = client.send(create, null).getData().getString("board_id");
        TransactionListInteractor service = new TransactionListInteractor();
        service.setBinder(new Room(board));
        form(service, "Allergies");
        Transaction second = form(service, "Insurance");

        FormViewModel vm = new FormViewModel();
        vm.initForm(second);
        vm.setViewType(ViewType.FORM_FILLING);
        assertFalse(second.hasTmpBoard());
        assertEquals("https://" + FeatureFlags.domain() + "/web/form/?boardId=" + board
                + "&transactionSeq=2&requestType=FILL_FORM", vm.getFillFormUrl());
        assertTrue(vm.getViewUrl().endsWith("&transactionSeq=2&requestType=VIEW_FORM"));
    }
}

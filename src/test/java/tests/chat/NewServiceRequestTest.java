package tests.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalService;
import app.api.LocalServiceChannels;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import com.belrazo.mepsdk.sr.SRListActivity;

/** From the app's start: a request typed on the new-request form, from the request list, is made in the user's channel. */
@RunWith(RobolectricTestRunner.class)
public class NewServiceRequestTest {

    @Test
    public void typedRequestIsMadeInTheChannel() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "nsr@example.com", "pw", "Nia", "S").isSuccess());
        LocalServiceChannels.addChannel(LocalService.getInstance(), client.getUserId(), "IT help");

        SRListActivity list = ServiceRequestScreenTest.openRequests();
        list.findViewById(IdRes.sr_create_button).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivityController<? extends Activity> form = Robolectric.buildActivity(
                activityClass(next), next).setup();
        ShadowLooper.idleMainLooper();
        Activity activity = form.get();
        assertEquals("IT help", ((TextView) activity.findViewById(IdRes.channel_input)).getText().toString());
        ((TextView) activity.findViewById(IdRes.subject_input)).setText("VPN is down");
        ((TextView) activity.findViewById(IdRes.description_input)).setText("Can't reach the intranet");
        Toolbar toolbar = activity.findViewById(IdRes.toolbar);
        toolbar.getMenu().findItem(IdRes.menu_submit).getActionView().findViewById(IdRes.btn_menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("the form closes", activity.isFinishing());

        // the list shows the request, made in the user's channel
        androidx.recyclerview.widget.RecyclerView rows = list.findViewById(IdRes.sr_list);
        TextView title = rows.getLayoutManager().findViewByPosition(rows.getAdapter().getItemCount() - 1).findViewById(IdRes.sr_title);
        assertEquals("VPN is down", title.getText().toString());
        app.protocol.ApiRequest read = new app.protocol.ApiRequest("RETRIEVE_LIST");
        read.setObjectId(client.getUserId());
        read.addParam("property", "boards");
        UserBinder made = app.core.AppContext.getInstance().getChannelManager().getBinderById(
                client.send(read, null).getData().getList("boards").get(0).getString("board_id"));
        assertEquals(1L, made.getRoutingChannel());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

package tests.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import tests.start.LaunchApp;

/** From the app's start: a tap on a request in the request list opens its comments; a comment typed there is posted and listed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemCommentsTest {

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** Makes the request "Printer broken" and opens its comments: the request list lists it, a tap on it opens them. */
    private static Activity openComments(List<UserBinder> made) throws Exception {
        new UserBinderInteractorImpl().scheduleMeeting("Printer broken", "It jams", 0, false, true, null, null, null, ChatMessagesTest.into(made));
        ShadowLooper.idleMainLooper();

        // the Home tab's requests card opens the request list, which lists the request; a tap on it opens its comments
        Activity requests = ServiceRequestScreenTest.openRequests();
        RecyclerView srList = requests.findViewById(IdRes.sr_list);
        View request = null;
        for (int i = 0; i < srList.getChildCount(); i++) {
            TextView title = srList.getChildAt(i).findViewById(IdRes.sr_title);
            if (title != null && "Printer broken".contentEquals(title.getText())) request = srList.getChildAt(i);
        }
        assertNotNull(request);
        request.performClick();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity comments = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        ShadowLooper.idleMainLooper();
        return comments;
    }

    @Test
    public void typedCommentIsPostedAndListed() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ic@example.com", "pw", "Ic", "C").isSuccess());
        List<UserBinder> made = new ArrayList<>();
        Activity comments = openComments(made);
        // the title bar names the request
        assertEquals("Printer broken", String.valueOf(((androidx.appcompat.widget.Toolbar) comments.findViewById(IdRes.toolbar)).getTitle()));

        ((TextView) comments.findViewById(IdRes.message_input)).setText("Looks good");
        TextView send = comments.findViewById(IdRes.btn_send);
        assertEquals("Send", send.getText().toString());
        send.performClick();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(comments, "item-comments.png");

        RecyclerView list = comments.findViewById(IdRes.recycler_view);
        layout(list);
        String shown = ChatTabTest.text(list);
        assertTrue(shown, shown.contains("Looks good"));
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(made.get(0).getBoardId());
        read.addParam("property", "comments");
        List<String> texts = new ArrayList<>();
        for (ResponseData c : client.send(read, null).getData().getList("comments")) texts.add(c.getString("text"));
        assertTrue(texts.toString(), texts.contains("Looks good"));
    }

    @Test
    public void aCommentChangedElsewhereStaysListed() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ed@example.com", "pw", "Ed", "C").isSuccess());
        List<UserBinder> made = new ArrayList<>();
        Activity comments = openComments(made);
        ((TextView) comments.findViewById(IdRes.message_input)).setText("Looks good");
        comments.findViewById(IdRes.btn_send).performClick();
        ShadowLooper.idleMainLooper();

        // the comment is marked a favourite on another device: the service tells the screen it changed
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(made.get(0).getBoardId());
        read.addParam("property", "feeds");
        List<ResponseData> feeds = client.send(read, null).getData().getList("feeds");
        ApiRequest mark = new ApiRequest("UPDATE_FEED");
        mark.setBinderId(made.get(0).getBoardId());
        mark.setItemId(feeds.get(feeds.size() - 1).getString("id"));
        mark.addParam("is_favorite", true);
        assertTrue(client.send(mark, null).isSuccess());
        ShadowLooper.idleMainLooper();

        RecyclerView list = comments.findViewById(IdRes.recycler_view);
        layout(list);
        String shown = ChatTabTest.text(list);
        assertTrue(shown, shown.contains("Looks good"));
    }

    @Test
    public void clearedChatShowsItHasEndedInsteadOfTheInput() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ce@example.com", "pw", "Ce", "C").isSuccess());
        Activity comments = openComments(new ArrayList<>());
        Toolbar toolbar = comments.findViewById(IdRes.toolbar);
        toolbar.getMenu().findItem(IdRes.menu_clear).getActionView().findViewById(IdRes.btn_menu).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, comments.findViewById(IdRes.content_container).getVisibility());
        assertEquals("This chat has ended.", ((TextView) comments.findViewById(IdRes.hint_text)).getText().toString());
    }
}

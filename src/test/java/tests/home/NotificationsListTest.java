package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.core.ClientFactory;
import app.core.UserNotificationManager;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import parcel.ParcelUtils;
import notifications.NotificationsFragment;
import tests.start.LaunchApp;

/**
 * A to-do Ann assigns to Bob shows in Bob's notifications list, opened from the landing
 * screen's title bar.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class NotificationsListTest {

    public static List<View> rows(MXStackActivity screen) {
        RecyclerView list = screen.findViewById(R.id.notifications_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_action_item_title) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Ann assigns Bob a to-do in "Move"; Bob signs in and opens his notifications. */
    static MXStackActivity bobsNotifications(String[] boardOut) throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        String bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Move");
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.putParam("emails", Arrays.asList("bob@example.com"));
        assertTrue(client.send(invite, null).isSuccess());
        ApiRequest todo = new ApiRequest("CREATE_TODO");
        todo.setObjectId(board);
        todo.addParam("name", "Book the van");
        todo.addParam("assignee", bob);
        assertTrue(client.send(todo, null).isSuccess());
        assertTrue(ServiceTestAccounts.signOut(client).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.main_notifications).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(MXStackActivity.class.getName(), open.getComponent().getClassName());
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        boardOut[0] = board;
        return screen;
    }


    @Test
    public void aTodoAssignedToMeShowsInMyNotifications() throws Exception {
        String[] boardOut = new String[1];
        MXStackActivity screen = bobsNotifications(boardOut);
        assertEquals("Notifications", screen.getSupportActionBar().getTitle().toString());
        String board = boardOut[0];

        List<View> rows = rows(screen);
        assertEquals(1, rows.size());
        TextView title = rows.get(0).findViewById(R.id.tv_action_item_title);
        TextView action = rows.get(0).findViewById(R.id.tv_action_item_action);
        assertEquals("Move", title.getText().toString());
        assertEquals(screen.getString(R.string.notification_tasm), action.getText().toString());
        // the two-member chat is named by its own name, not by the other member
        assertEquals("・in Move", ((TextView) rows.get(0).findViewById(R.id.tv_action_item_workspace)).getText().toString());

        // a tap opens the conversation of the to-do
        rows.get(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        UserBinderVO vo = ParcelUtils.unwrap(chat.getBundleExtra(ActivityNavigator.EXTRA_ARGS)
                .getParcelable(UserBinderVO.NAME));
        assertEquals(board, vo.toUserBinder().getBoardId());
        // the chat shows, then its controller opens the to-do's details
        Robolectric.buildActivity(OpenChat.ChatActivity.class, chat).setup();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent open = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(open);
        MXStackActivity details = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(details.findFragment("todo.TodoDetailsFragment") instanceof todo.TodoDetailsFragment);
        assertEquals("Book the van", ((TextView) details.findViewById(R.id.gF)).getText().toString());
        LaunchApp.screenshot(details, "d4-todo-from-notification.png");
    }

    @Test
    public void dismissingANotificationTakesItOffTheList() throws Exception {
        MXStackActivity screen = bobsNotifications(new String[1]);
        assertEquals(1, rows(screen).size());
        NotificationsFragment fragment = (NotificationsFragment) screen.findFragment(MXStackActivity.PRIMARY_TAG);
        // the row's "Remove" menu item
        fragment.onRemoveNotification(fragment.mAdapter.getNotifications().get(fragment.mAdapter.getItemCount() - 1));
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows(screen).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.action_item_empty).getVisibility());
    }

    /** After Bob signs out and Ann signs in, a to-do then assigned to Bob stays off Ann's list. */
    @Test
    public void anotherAccountsNewNotificationStaysOffMyList() throws Exception {
        String[] boardOut = new String[1];
        bobsNotifications(boardOut);
        ApiClient client = ClientFactory.getApiClient();
        String bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signOut(client).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        UserNotificationManager notes = AppContext.getInstance().getUserNotificationManager();
        assertTrue(notes.getNotifications().isEmpty());
        ApiRequest todo = new ApiRequest("CREATE_TODO");
        todo.setObjectId(boardOut[0]);
        todo.addParam("name", "Pack the boxes");
        todo.addParam("assignee", bob);
        assertTrue(client.send(todo, null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertTrue(notes.getNotifications().isEmpty());
    }

    /** Clear, confirmed, takes every notification off the list and off the service. */
    @Test
    public void clearConfirmedEmptiesTheList() throws Exception {
        MXStackActivity screen = bobsNotifications(new String[1]);
        List<View> rows = rows(screen);
        assertEquals(1, rows.size());
        screen.findViewById(R.id.btn_action).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows(screen).size());
        assertTrue(app.core.AppContext.getInstance().getUserNotificationManager().getNotifications().isEmpty());
    }
}

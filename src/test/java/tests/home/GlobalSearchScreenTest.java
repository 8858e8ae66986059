package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import parcel.ParcelUtils;
import tests.start.LaunchApp;

/**
 * The landing screen's Search opens the global search; a typed keyword lists the messages
 * that hold it, and a tapped result opens its chat at that message.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchScreenTest {

    @Test
    public void aFoundMessageOpensItsChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String budget = board(client, "Budget review", "The BUDGET sheet is attached");
        board(client, "Team lunch", "Pizza on Friday");
        // 40 later messages: the chat opens at the found one, not at these newest
        for (int i = 1; i <= 40; i++) {
            ApiRequest later = new ApiRequest("CREATE_COMMENT");
            later.setObjectId(budget);
            later.addParam("text", "review note " + i);
            assertTrue(client.send(later, null).isSuccess());
        }

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.main_search).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(OpenGlobalSearch.GlobalSearchActivity.class.getName(), open.getComponent().getClassName());
        OpenGlobalSearch.GlobalSearchActivity screen = Robolectric
                .buildActivity(OpenGlobalSearch.GlobalSearchActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();

        SearchView input = screen.findViewById(R.id.global_search_input);
        // the field is open to type in and says what it takes
        assertTrue(!input.isIconified());
        assertEquals("Search", String.valueOf(input.getQueryHint()));
        input.setQuery("budget", true);
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.global_search_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // the header, then the one message that holds the keyword
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        assertEquals("The BUDGET sheet is attached",
                ((TextView) row.findViewById(R.id.item_detail)).getText().toString());
        assertEquals("Budget review", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("1 result", ((TextView) list.getChildAt(0).findViewById(R.id.tv_count_text)).getText().toString());

        row.performClick();
        ShadowLooper.idleMainLooper();
        Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        Bundle args = chat.getBundleExtra(ActivityNavigator.EXTRA_ARGS);
        UserBinderVO vo = ParcelUtils.unwrap(args.getParcelable(UserBinderVO.NAME));
        assertEquals(budget, vo.toUserBinder().getBoardId());
        assertTrue(args.getLong("feed_sequence") > 0);
        org.robolectric.android.controller.ActivityController<OpenChat.ChatActivity> chatHost =
                Robolectric.buildActivity(OpenChat.ChatActivity.class, chat).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView messages = chatHost.get().findViewById(R.id.chat2_list);
        messages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 1080, 600);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView text = messages.getChildAt(i).findViewById(R.id.rich_text);
            if (text != null) shown.add(text.getText().toString());
        }
        assertTrue(String.valueOf(shown), shown.contains("The BUDGET sheet is attached"));
        chatHost.destroy();
    }

    /** A search scoped to one chat lists that chat's hits only; a pick scrolls the chat and closes. */
    @Test
    public void aScopedSearchKeepsToItsChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String budget = board(client, "Budget review", "Budget draft one");
        board(client, "Team lunch", "Budget for pizza");
        LaunchApp.launch();
        ShadowLooper.idleMainLooper();

        app.model.Room room = new app.model.Room();
        room.setObjectId(budget);
        Intent open = OpenGlobalSearch.GlobalSearchActivity.createEntityIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), room);
        OpenGlobalSearch.GlobalSearchActivity screen = Robolectric
                .buildActivity(OpenGlobalSearch.GlobalSearchActivity.class, open).setup().get();
        List<Intent> scrolled = new ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(screen).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(android.content.Context context, Intent intent) {
                        scrolled.add(intent);
                    }
                }, new android.content.IntentFilter("com.belrazo.action.SCROLL_TO_FEED"));
        ((SearchView) screen.findViewById(R.id.global_search_input)).setQuery("budget", true);
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.global_search_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Budget draft one",
                ((TextView) list.getChildAt(1).findViewById(R.id.item_detail)).getText().toString());

        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, scrolled.size());
        assertTrue(scrolled.get(0).getLongExtra("feed_id", 0) > 0);
        assertTrue(screen.isFinishing());
    }

    /** A found action shows its own title as the row's text. */
    @Test
    public void aFoundActionShowsItsTitle() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String move = board(client, "Move", "Boxes arrive Monday");
        ApiRequest action = new ApiRequest("CREATE_TRANSACTION");
        action.setObjectId(move);
        action.addParam("title", "Sign the lease");
        action.addParam("type", 10);
        assertTrue(client.send(action, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.main_search).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        OpenGlobalSearch.GlobalSearchActivity screen = Robolectric
                .buildActivity(OpenGlobalSearch.GlobalSearchActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ((SearchView) screen.findViewById(R.id.global_search_input)).setQuery("lease", true);
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.findViewById(R.id.global_search_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Sign the lease",
                ((TextView) list.getChildAt(1).findViewById(R.id.item_text_preview)).getText().toString());
    }

    private static String board(ApiClient client, String name, String message) {
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", name), null)
                .getData().getString("board_id");
        ApiRequest comment = new ApiRequest("CREATE_COMMENT");
        comment.setObjectId(boardId);
        comment.addParam("text", message);
        assertTrue(client.send(comment, null).isSuccess());
        return boardId;
    }
}

package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.ChatItemView;
import chatsearch.FilterActivity;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import com.talmelor.summitven.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.api.LocalCapHandlers;
import app.api.LocalService;
import app.core.AppContext;
import app.core.BinderCollectionListener;
import app.core.UserBinderManager;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import event.BusEvent;
import parcel.ParcelUtils;
import tests.start.LaunchApp;

/** From the app's start, the Chats tab lists my conversations, a tap opens one, and the filter screen narrows the list. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TimelineTabTest {

    /** The conversation rows the Chats tab shows, laid out on a phone-sized screen. */
    public static List<ChatItemView> rows(MainActivity main) {
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_timeline);
        assertTrue("Chats tab: " + tab, tab instanceof TimelineFragment);
        RecyclerView list = tab.getView().findViewById(R.id.chatListRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
        List<ChatItemView> rows = new ArrayList<>();
        collect(list, rows);
        return rows;
    }

    public static ChatItemView row(MainActivity main, String title) {
        List<String> titles = new ArrayList<>();
        for (ChatItemView row : rows(main)) {
            titles.add(title(row));
            if (title.equals(title(row))) return row;
        }
        throw new AssertionError("no row " + title + " in " + titles);
    }

    /** A row's texts: its title, the time of its last activity, its unread count. */
    public static String title(ChatItemView row) {
        return text(row, 0).getText().toString();
    }

    private static android.widget.TextView text(ChatItemView row, int at) {
        return (android.widget.TextView) row.getChildAt(at);
    }

    private static void collect(View v, List<ChatItemView> out) {
        if (v instanceof ChatItemView) {
            out.add((ChatItemView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static String createChat(ApiClient client, String name) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        return client.send(create, null).getData().getString("board_id");
    }

    @Test
    public void chatsTabListsMyChatsAndOpensOne() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "olek@example.com", "pw-o", "Olek", "O").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        String launch = createChat(client, "Launch plan");
        String budget = createChat(client, "Budget");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(budget);
        invite.putParam("emails", Arrays.asList("olek@example.com"));
        assertTrue(client.send(invite, null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "olek@example.com", "pw-o").isSuccess());
        ApiRequest message = new ApiRequest("CREATE_COMMENT");
        message.setObjectId(budget);
        message.addParam("text", "Figures are in");
        assertTrue(client.send(message, null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.tab_timeline, ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.main_bottom_nav)).getSelectedItemId());
        // the tab's title reads once: its header (the mode menu), not also the title bar
        int shownTitles = 0;
        for (int id : new int[]{R.id.main_title, R.id.actionBtn}) {
            android.widget.TextView t = main.findViewById(id);
            if (t.isShown() && "Chats".contentEquals(t.getText())) shownTitles++;
        }
        assertEquals(1, shownTitles);
        // the two-member chat shows its own name; its unread count stands clear of the time
        ChatItemView two = row(main, "Budget");
        assertEquals("1", text(two, 2).getText().toString());
        assertTrue(text(two, 2).getLeft() > text(two, 1).getRight());
        // the search field above them says what it takes
        ViewGroup searchRow = (ViewGroup) ((ViewGroup) main.findViewById(R.id.chatListRecyclerView)).getChildAt(0);
        assertEquals("Search", String.valueOf(((androidx.appcompat.widget.SearchView) searchRow.getChildAt(0)).getQueryHint()));

        row(main, "Launch plan").performClick();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(OpenChat.ChatActivity.class.getName(), started.getComponent().getClassName());
        UserBinderVO vo = ParcelUtils.unwrap(started.getBundleExtra(ActivityNavigator.EXTRA_ARGS)
                .getParcelable(UserBinderVO.NAME));
        assertEquals(launch, vo.toUserBinder().getBoardId());

        // Filter, Unread, Apply: only the unread chat is listed
        rows(main);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_timeline);
        withText(tab.getView(), "Filter").performClick();
        Intent filter = Shadows.shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(FilterActivity.class, filter).setup().get();
        ShadowLooper.idleMainLooper();
        // titled Filter; its back leaves without a change
        androidx.appcompat.widget.Toolbar bar = screen.findViewById(R.id.toolbar);
        assertEquals("Filter", String.valueOf(bar.getTitle()));
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
        assertEquals(Collections.singletonList("Budget"), filtered(main, "Filter", R.id.filter_unread));
    }

    /** Filter, Internal lists the chats among colleagues (a direct one too); Client the chat with a client. */
    @Test
    public void internalAndClientFilters() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cal@example.com", "pw-c", "Cal", "C").isSuccess());
        LocalCapHandlers.makeClient(LocalService.getInstance(), client.getUserId());
        String cal = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(client.send(new ApiRequest("CREATE_CONVERSATION").addParam("user_ids", Arrays.asList(bo)), null).isSuccess());
        String plans = createChat(client, "Site plans");
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", plans)
                .addParam("user_ids", Arrays.asList(bo)), null).isSuccess());
        String onboarding = createChat(client, "Onboarding");
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", onboarding)
                .addParam("user_ids", Arrays.asList(cal)), null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Site plans", "Bo"), filtered(main, "Filter", R.id.filter_internal));
        assertEquals(Collections.singletonList("Onboarding"), filtered(main, "Filter (1)", R.id.filter_internal, R.id.filter_client));
    }

    /** After Olek signs out and Tia signs in, a chat Olek is then invited to is listed once, as Tia's. */
    @Test
    public void anotherAccountsChatsStayOffMyList() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "olek@example.com", "pw-o", "Olek", "O").isSuccess());
        String olek = client.getUserId();
        LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        assertTrue(ServiceTestAccounts.signOut(client).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        UserBinderManager binders = AppContext.getInstance().getBinderManager();
        binders.addListener(new BinderCollectionListener<UserBinder>() { });
        String move = createChat(client, "Move");
        assertTrue(client.send(new ApiRequest("BOARD_INVITE").addParam("board_id", move)
                .addParam("user_ids", Arrays.asList(olek)), null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals(1, binders.getBinders().size());
    }

    /** A member's name typed in the Chats tab's search lists the chat they are in. */
    @Test
    public void searchByMemberNameFindsTheirChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "Lind").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        tests.actions.ConversationScreens.groupChat(client, "Budget review", bo);
        createChat(client, "Team lunch");

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        ViewGroup searchRow = (ViewGroup) ((ViewGroup) main.findViewById(R.id.chatListRecyclerView)).getChildAt(0);
        ((androidx.appcompat.widget.SearchView) searchRow.getChildAt(0)).setQuery("lind", false);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        List<String> titles = new ArrayList<>();
        for (ChatItemView r : rows(main)) titles.add(title(r));
        LaunchApp.screenshot(main, "d3-member-search.png");
        assertEquals(Collections.singletonList("Budget review"), titles);
    }

    /** Taps the Chats tab's filter button, then the given options, then Apply: the titles listed after. */
    private static List<String> filtered(MainActivity main, String button, int... options) {
        rows(main);
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab_" + R.id.tab_timeline);
        withText(tab.getView(), button).performClick();
        Intent filter = Shadows.shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(FilterActivity.class, filter).setup().get();
        for (int option : options) screen.findViewById(option).performClick();
        screen.findViewById(R.id.btn_apply).performClick();
        Shadows.shadowOf(main).receiveResult(filter, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (ChatItemView r : rows(main)) titles.add(title(r));
        return titles;
    }

    public static View withText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The Chats tab lists the chat with the latest activity first; a new message moves its chat to the top. */
    @Test
    public void latestActivityFirst() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "olek@example.com", "pw-o", "Olek", "O").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        String launch = createChat(client, "Launch plan");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(launch);
        invite.putParam("emails", Arrays.asList("olek@example.com"));
        assertTrue(client.send(invite, null).isSuccess());
        createChat(client, "Budget");

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (ChatItemView r : rows(main)) titles.add(title(r));
        assertEquals(Arrays.asList("Budget", "Launch plan"), titles);
        assertTrue(ServiceTestAccounts.signIn(client, "olek@example.com", "pw-o").isSuccess());
        ApiRequest message = new ApiRequest("CREATE_COMMENT");
        message.setObjectId(launch);
        message.addParam("text", "Figures are in");
        assertTrue(client.send(message, null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(main, "d-chats-latest-first.png");
        titles.clear();
        for (ChatItemView r : rows(main)) titles.add(title(r));
        assertEquals(Arrays.asList("Launch plan", "Budget"), titles);
    }

    /** After the app's screen closes and opens again, a chat's change is told as often as on the first screen. */
    @Test
    public void aClosedChatsTabStopsHearingChanges() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "olek@example.com", "pw-o", "Olek", "O").isSuccess());
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        String launch = createChat(client, "Launch plan");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(launch);
        invite.putParam("emails", Arrays.asList("olek@example.com"));
        assertTrue(client.send(invite, null).isSuccess());
        ChatChanges heard = new ChatChanges();
        EventBus.getDefault().register(heard);
        int[] told = new int[2];
        for (int round = 0; round < 2; round++) {
            LaunchApp.launch();
            ShadowLooper.idleMainLooper();
            heard.told = 0;
            assertTrue(ServiceTestAccounts.signIn(client, "olek@example.com", "pw-o").isSuccess());
            assertTrue(client.send(new ApiRequest("CREATE_COMMENT").setObjectId(launch).addParam("text", "Hi " + round), null).isSuccess());
            assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
            ShadowLooper.idleMainLooper();
            told[round] = heard.told;
            LaunchApp.shown.pause().stop().destroy();
        }
        EventBus.getDefault().unregister(heard);
        assertTrue(told[0] > 0);
        assertEquals(told[0], told[1]);
    }

    /** Counts the changed-chats events the Chats tab posts. */
    public static class ChatChanges {
        int told;

        @Subscribe
        public void on(BusEvent e) {
            if (e.getEventCode() == 220) told++;
        }
    }

    /** The Chats title's mode menu opens the archived list: only the archived chat is listed. */
    @Test
    public void titleMenuOpensArchivedChats() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        app.core.AppContext.getInstance().getArchivedBinders().release();
        assertTrue(ServiceTestAccounts.signUp(client, "ada@example.com", "pw-a", "Ada", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ada@example.com", "pw-a").isSuccess());
        String old = createChat(client, "Old plan");
        createChat(client, "Budget");
        ApiRequest archive = new ApiRequest("ARCHIVE_BOARD");
        archive.addParam("is_archive", true);
        archive.addParam("boards", Collections.singletonList(old));
        assertTrue(client.send(archive, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        List<String> listed = new ArrayList<>();
        for (ChatItemView row : rows(main)) listed.add(title(row));
        assertEquals("archived chats leave the list", Collections.singletonList("Budget"), listed);
        // Meets groups my chats under me: the one not archived is counted
        mode(main, "Meets");
        LaunchApp.screenshot(main, "d1-meets-mode.png");
        assertNotNull(withText(main.findViewById(R.id.chatListRecyclerView), "(1)"));
        mode(main, "Archived");
        List<String> titles = new ArrayList<>();
        for (ChatItemView row : rows(main)) titles.add(title(row));
        assertEquals(Collections.singletonList("Old plan"), titles);
    }

    /** The Chats title's Clients mode lists the chat with a client under the client's name, not the internal one. */
    @Test
    public void clientsModeListsTheChatWithAClient() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "cal@example.com", "pw-c", "Cal", "Cole").isSuccess());
        LocalCapHandlers.makeClient(LocalService.getInstance(), client.getUserId());
        String cal = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        tests.actions.ConversationScreens.groupChat(client, "Onboarding", cal);
        tests.actions.ConversationScreens.groupChat(client, "Site plans", bo);

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        mode(main, "Clients");
        rows(main);
        // the client's section, tapped open, lists their chat
        ((View) withText(main.findViewById(R.id.chatListRecyclerView), "Cal Cole").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (ChatItemView row : rows(main)) titles.add(title(row));
        LaunchApp.screenshot(main, "d1-clients-mode.png");
        assertEquals(Collections.singletonList("Onboarding"), titles);
    }

    /** A meet starting soon shows above my chats: changed, it stays with its new topic; deleted, it leaves. */
    @Test
    public void aChangedMeetStaysAndADeletedOneLeaves() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ada@example.com", "pw-a", "Ada", "A").isSuccess());
        long start = System.currentTimeMillis() + 600_000;
        ApiResponse meet = client.send(new ApiRequest("SCHEDULE_MEET").put("topic", "Weekly")
                .put("scheduled_start_time", start).put("scheduled_end_time", start + 3600_000)
                .put("reminder_interval", 900_000), null);
        assertTrue(meet.isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Weekly"), meets(main));
        assertTrue(client.send(new ApiRequest("UPDATE_MEET").put("board_id", meet.getData().getString("board_id"))
                .put("topic", "Weekly sync"), null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Weekly sync"), meets(main));
        assertTrue(client.send(new ApiRequest("DELETE_USERBOARD")
                .put("userboard_id", meet.getData().getString("id")), null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertTrue(meets(main).isEmpty());
    }

    /** The titles of the meets the Chats tab shows above its chats. */
    private static List<String> meets(MainActivity main) {
        rows(main);
        List<String> titles = new ArrayList<>();
        collectMeets(main.findViewById(R.id.chatListRecyclerView), titles);
        return titles;
    }

    private static void collectMeets(View v, List<String> out) {
        if (v.getId() == R.id.ox) {
            out.add(String.valueOf(((TextView) v).getText()));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectMeets(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the Chats title and, in its mode menu, the mode of that name. */
    private static void mode(MainActivity main, String name) {
        ((ViewGroup) main.findViewById(R.id.main_title_header)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        View popup = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = LaunchApp.findList(popup);
        int at = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (name.contentEquals(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle())) at = i;
        }
        menu.performItemClick(null, at, at);
        ShadowLooper.idleMainLooper();
    }
}

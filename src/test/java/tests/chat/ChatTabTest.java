package tests.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;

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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import chat.VoiceMessageHolder;

import app.api.ApiClient;
import app.api.LocalService;
import app.config.IdRes;
import app.config.LayoutRes;
import app.meet.ServiceTestAccounts;
import app.model.Comment;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/** From the launcher: the chat tab of a conversation of three, reached by a tap on its row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTabTest {
    private String board, bo;

    /** Tia's "Launch plan" with Bo and Cy, where Bo has written; returns its chat tab, opened from the Chats tab. */
    private OpenChat.ChatActivity openChat() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw-c", "Cy", "C").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        board = TimelineTabTest.createChat(client, "Launch plan");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", Arrays.asList(bo, cy));
        assertTrue(client.send(invite, null).isSuccess());
        ApiRequest file = new ApiRequest("UPLOAD_FILE");
        file.setBinderId(board);
        file.addParam("name", "budget.pdf");
        assertTrue(client.send(file, null).isSuccess());
        ApiRequest post = new ApiRequest("CREATE_COMMENT");
        post.setBinderId(board);
        post.addParam("text", "Server is back");
        assertTrue(LocalService.getInstance().execute(bo, post, null).isSuccess());

        return open("Launch plan");
    }

    /** Starts the app and taps the conversation's row on the Chats tab; returns the screen it opens. */
    static OpenChat.ChatActivity open(String name) throws Exception {
        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, name).performClick();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        OpenChat.ChatActivity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return chat;
    }

    private List<ResponseData> comments() {
        ApiRequest read = new ApiRequest("RETRIEVE_LIST");
        read.setObjectId(board);
        read.addParam("property", "comments");
        return app.core.ClientFactory.getApiClient().send(read, null).getData().getList("comments");
    }

    private static RecyclerView list(OpenChat.ChatActivity chat) {
        RecyclerView list = chat.findViewById(IdRes.chat2_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    static String text(View v) {
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    private static View row(RecyclerView list, String containing) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(containing)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + containing + " in " + text(list));
    }

    /** Each kind of feed reads: what happened, the file's name, who wrote what. */
    @Test
    public void eachFeedReads() throws Exception {
        OpenChat.ChatActivity chat = openChat();
        LaunchApp.screenshot(chat, "chat-tab.png");
        String all = "|" + text(chat.getWindow().getDecorView());
        assertTrue("the chat tab reads Chat: " + all, all.contains("|Chat|"));
        RecyclerView list = list(chat);
        row(list, "Tia T created this conversation");
        row(list, "Tia T added Bo B");
        row(list, "Tia T added a file|budget.pdf").findViewById(IdRes.action_text).performClick();
        Intent opened = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(com.belrazo.binder.ui.pageview.PagerActivity.class.getName(), opened.getComponent().getClassName());
        row(list, "Bo B|Server is back");
        assertEquals("Launch plan", String.valueOf(chat.getTitle()));
        // the title bar's back arrow leads back
        upButton(chat.getWindow().getDecorView()).performClick();
        assertTrue(chat.isFinishing());
    }

    /** After a to-do and a file arrive in the open chat, each row reads only its own lines and icon. */
    @Test
    public void rowsAfterNewEventsReadOnlyTheirOwn() throws Exception {
        OpenChat.ChatActivity chat = openChat();
        for (String what : new String[]{"CREATE_TODO", "UPLOAD_FILE"}) {
            ApiRequest event = new ApiRequest(what);
            event.setBinderId(board);
            event.addParam("title", "Sign the lease");
            event.addParam("name", "lease-2027.pdf");
            assertTrue(LocalService.getInstance().execute(bo, event, null).isSuccess());
            ShadowLooper.idleMainLooper();
        }
        RecyclerView list = list(chat);
        LaunchApp.screenshot(chat, "chat-new-events.png");
        assertEquals("Tia T added Bo B|", text(row(list, "Tia T added Bo B")));
        assertEquals("A to-do was created|", text(row(list, "A to-do was created")));
        for (String file : new String[]{"budget.pdf", "lease-2027.pdf"}) {
            assertEquals(null, ((android.widget.ImageView) row(list, file).findViewById(IdRes.type_icon)).getDrawable());
        }
    }

    /** Once Bo leaves, the open chat still names him in its events. */
    @Test
    public void memberWhoLeftIsStillNamed() throws Exception {
        OpenChat.ChatActivity chat = openChat();
        ApiRequest leave = new ApiRequest("BOARD_LEAVE");
        leave.setBinderId(board);
        assertTrue(LocalService.getInstance().execute(bo, leave, null).isSuccess());
        ShadowLooper.idleMainLooper();
        RecyclerView list = list(chat);
        row(list, "Tia T added Bo B");
        row(list, "Bo B left");
    }

    /** The title bar's back arrow: the toolbar's button that shows its navigation icon. */
    public static View upButton(View v) {
        if (v instanceof androidx.appcompat.widget.Toolbar) {
            androidx.appcompat.widget.Toolbar bar = (androidx.appcompat.widget.Toolbar) v;
            for (int i = 0; i < bar.getChildCount(); i++) {
                View child = bar.getChildAt(i);
                if (child instanceof android.widget.ImageButton && bar.getNavigationIcon() != null
                        && ((android.widget.ImageButton) child).getDrawable() == bar.getNavigationIcon()) return child;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View up = upButton(((ViewGroup) v).getChildAt(i));
            if (up != null) return up;
        }
        return null;
    }

    /** "@" lists the members; the one picked is mentioned in a reply to a long-pressed message. */
    @Test
    public void mentionInAReply() throws Exception {
        OpenChat.ChatActivity chat = openChat();
        row(list(chat), "Server is back").performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Reply", String.valueOf(menu.getAdapter().getItem(0)));
        menu.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // the reply bar's Cancel reply reads on the light screen, not white on it
        assertTrue(((TextView) chat.findViewById(IdRes.chat2_reply_cancel)).getCurrentTextColor() != android.graphics.Color.WHITE);

        EditText input = chat.findViewById(IdRes.chat2_input);
        input.getText().append("Thanks @B");
        ShadowLooper.idleMainLooper();
        ListView picker = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(1, picker.getAdapter().getCount());
        picker.performItemClick(null, 0, 0);
        chat.findViewById(IdRes.chat2_send).performClick();
        ShadowLooper.idleMainLooper();

        ResponseData sent = null;
        for (ResponseData c : comments()) {
            if (!"Server is back".equals(c.getString("text"))) sent = c;
        }
        assertTrue(sent.getString("text"), sent.getString("text").startsWith("Thanks @Bo"));
        assertEquals(Arrays.asList(bo), sent.getStringList("mentioned_user_ids"));
        assertTrue(!sent.getString("reply_to").isEmpty());
        LaunchApp.screenshot(chat, "chat-reply.png");
        row(list(chat), "Reply to Bo B: Server is back|");
    }

    /** Tia's message, once Bo has opened the conversation, is read by Bo (and Tia), not Cy: the long press's Read by lists them. */
    @Test
    public void readByListsWhoOpenedTheChatSinceTheMessage() throws Exception {
        OpenChat.ChatActivity chat = openChat();
        ((EditText) chat.findViewById(IdRes.chat2_input)).setText("Lunch at noon");
        chat.findViewById(IdRes.chat2_send).performClick();
        ApiRequest read = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        read.setBinderId(board);
        assertTrue(LocalService.getInstance().execute(bo, read, null).isSuccess());
        ShadowLooper.idleMainLooper();
        row(list(chat), "Lunch at noon").performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Read by", String.valueOf(menu.getAdapter().getItem(1)));
        menu.performItemClick(null, 1, 1);
        android.app.Activity readers = Robolectric.buildActivity(com.belrazo.binder.ui.common.MXStackActivity.class,
                Shadows.shadowOf(chat).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(readers, "chat-read-by.png");
        String shown = text(readers.findViewById(IdRes.member_list));
        assertTrue(shown, shown.startsWith("Read|") && shown.contains("|Bo|") && shown.contains("Tia|") && !shown.contains("Cy"));
    }

    /** Bo's typing shows on the screen; what Tia types tells Bo she is typing. */
    @Test
    public void typingIsToldBothWays() throws Exception {
        OpenChat.ChatActivity chat = openChat();
        ApiRequest typing = new ApiRequest("BOARD_SEND_TYPING_INDICATION");
        typing.setBinderId(board);
        assertTrue(LocalService.getInstance().execute(bo, typing, null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals("Bo B is typing…", ((TextView) chat.findViewById(IdRes.chat2_typing)).getText().toString());

        List<ApiResponse> boHears = new ArrayList<>();
        ApiRequest sub = new ApiRequest("SUBSCRIBE_BOARD");
        sub.setBinderId(board);
        sub.setSubscribe(true);
        sub.setRequestId("bo-watch");
        LocalService.getInstance().execute(bo, sub, (id, update) -> boHears.add(update));
        ((EditText) chat.findViewById(IdRes.chat2_input)).setText("On my");
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(boHears), String.valueOf(boHears).contains("BOARD_USER_IS_TYPING"));
    }

    /** A message's link preview with an image shows the image in the message holder's preview. */
    @Test
    public void linkPreviewWithAnImageShowsIt() throws Exception {
        OpenChat.ChatActivity chat = openChat();
        ApiRequest post = new ApiRequest("CREATE_COMMENT");
        post.setBinderId(board);
        post.addParam("text", "See https://example.com/plan");
        post.addParam("url_preview", "{\"url\":\"https://example.com/plan\",\"title\":\"Plan\","
                + "\"image\":\"https://example.com/plan.png\"}");
        String id = LocalService.getInstance().execute(bo, post, null).getData().getString("id");
        Comment comment = new Comment();
        comment.setId(id);
        comment.setBoardId(board);

        View item = android.view.LayoutInflater.from(chat).inflate(LayoutRes.e_voice_message_item, null);
        VoiceMessageHolder holder = new VoiceMessageHolder(chat, item, null, null, null, null);
        holder.bind(comment);
        holder.updateContent(1);
        assertEquals(View.VISIBLE, item.findViewById(IdRes.link_preview_image).getVisibility());
        assertEquals("Plan", ((TextView) item.findViewById(IdRes.link_preview_title)).getText().toString());
    }

    /** Record, then Stop, sends a voice message; its row plays it. */
    @Test
    public void recordedVoiceMessageIsSentAndPlays() throws Exception {
        OpenChat.ChatActivity chat = openChat();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        TextView record = chat.findViewById(IdRes.chat2_record);
        assertEquals("Record", record.getText().toString());
        record.performClick();
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        record.performClick();
        ShadowLooper.idleMainLooper();

        ResponseData voice = null;
        for (ResponseData c : comments()) {
            if (c.getBoolean("has_media")) voice = c;
        }
        assertNotNull("voice message sent", voice);
        LaunchApp.screenshot(chat, "chat-voice.png");
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        View row = list(chat).findViewById(IdRes.audio_layout);
        assertNotNull(row);
        TextView time = ((View) row.getParent()).findViewById(IdRes.audio_time);
        assertEquals("0:03", time.getText().toString());
        ((View) row.getParent()).findViewById(IdRes.audio_play_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.widget.ImageView play = ((View) list(chat).findViewById(IdRes.audio_layout).getParent()).findViewById(IdRes.audio_play_button);
        assertEquals("playing", app.config.DrawableRes.ic_audio_pause, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
    }
}

package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.api.LocalService;
import app.call.CallStatus;
import app.chat.ChatParams;
import app.config.IdRes;
import app.contacts.ContactItem;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserMeetsInteractor;
import app.model.User;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import calendar.MeetMemberPresenter;
import calendar.MeetMemberView;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import tests.start.LaunchApp;
import tests.actions.ConversationScreens;
import registry.CallPeerParcel;

/**
 * Ann calls Bob now from the member picker's presenter: a meet starts with her as host, Bob
 * is invited to it and it shows in his meets; picking two people is not a one-to-one call. In a
 * chat, the title bar's Call rings the other member of two, or asks whom of more to call (once one
 * has left, it rings the one left). The caller's call screen reads Ringing until the callee
 * declines (Call declined), nobody answers in the ring time (No answer: the call ends, no meet is
 * left and the next Call rings) or she hangs up (the callee's log reads it canceled); then it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CallNowTest {

    static class View implements MeetMemberView {
        User shown;
        boolean limit;

        @Override public void hideLoading() { }
        @Override public void hideProgress() { }
        @Override public void showLimitError() { limit = true; }
        @Override public void showLoading() { }
        @Override public void showMember(User user) { shown = user; }
        @Override public void showMembers(List<ContactItem> contacts) { }
        @Override public void showPresence(List<ContactItem> contacts) { }
        @Override public void showProgress() { }
    }

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void callingOnePersonStartsAMeetAndInvitesThem() {
        ApiClient client = ServiceTestAccounts.freshService();
        ResponseData bob = ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").getData();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());

        MeetMemberPresenter presenter = new MeetMemberPresenter();
        View view = new View();
        presenter.attachView(view);
        User callee = new User(bob.getString("org_id"), bob.getString("user_id"));
        assertEquals(bob.getString("user_id"), callee.getUserId());
        List<ContactItem> picked = Collections.singletonList(ContactItem.from(callee));
        assertTrue(presenter.hasSelectedEntities(picked));
        List<ContactItem> two = new ArrayList<>(picked);
        two.add(ContactItem.from(new User(bob.getString("org_id"), "someone-else")));
        assertFalse(presenter.hasSelectedEntities(two));

        presenter.showInviteDialog("Ann+Bob", null, new ChatParams.ChatOptions(), picked);
        ShadowLooper.idleMainLooper();

        assertTrue(LiveMeetManager.isMeetInProgress());
        assertTrue(LiveMeetManager.getInstance().isHost());
        assertEquals(callee, view.shown);
        String key = LiveMeetManager.getInstance().getSessionKey();

        LiveMeetManager.getInstance().cleanup();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signIn(client, "bob@example.com", "pw-b").isSuccess());
        AtomicReference<Collection<UserBinder>> meets = new AtomicReference<>();
        new UserMeetsInteractor().fetchBindersUpdatedSince(0, 0, null, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> binders) {
                meets.set(binders);
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(meets.get().stream().anyMatch(m -> key.equals(m.getMeetSessionKey())));
    }

    /** Tia's chat named name with the people named others, opened from her Chats tab. */
    private static android.app.Activity chat(String name, String... others) throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        List<String> ids = new ArrayList<>();
        for (String other : others) {
            assertTrue(ServiceTestAccounts.signUp(client, other + "@example.com", "pw", other, "B").isSuccess());
            ids.add(client.getUserId());
        }
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        ConversationScreens.groupChat(client, name, ids.toArray(new String[0]));
        return ConversationScreens.open(name);
    }

    private static String calledPeer(android.app.Activity chat) {
        Intent call = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(LiveMeetActivity.class.getName(), call.getComponent().getClassName());
        assertNull("one call screen", Shadows.shadowOf(chat).peekNextStartedActivity());
        return ((CallPeerParcel) call.getParcelableExtra("call_peer_user")).getPeer().getName();
    }

    /** In a chat of two: the title bar's Call rings the other member on the call screen. */
    @Test
    public void callInAChatOfTwoRingsThePeer() throws Exception {
        android.app.Activity chat = chat("Pair", "Bo");
        ConversationScreens.tap(chat.getWindow().getDecorView(), "Call");
        assertEquals("Bo B", calledPeer(chat));
    }

    /** Tia calls Bo from their chat (the ringback lasting mediaMillis): the call screen. */
    private static android.app.Activity callBo(int mediaMillis) throws Exception {
        android.app.Activity chat = chat("Pair", "Bo");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaMillis, 0));
        ConversationScreens.tap(chat.getWindow().getDecorView(), "Call");
        return ConversationScreens.started(chat);
    }

    /** The call as the user's call log on the service holds it. */
    private static ResponseData callLogOf(String userId) {
        ApiRequest logs = new ApiRequest("RETRIEVE_LIST").put("property", "call_logs");
        logs.setObjectId(userId);
        return LocalService.getInstance().execute(userId, logs, null).getData().getList("call_logs").get(0);
    }

    /** The caller's side: the call screen reads Ringing; Bo declines, it reads so and closes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCallerSeesRingingThenTheDecline() throws Exception {
        android.app.Activity call = callBo(1000);
        TextView status = call.findViewById(IdRes.call_status);
        LaunchApp.screenshot(call, "h4-calling.png");
        assertEquals("Ringing", status.getText().toString());
        assertFalse("the call screen stays while it rings", call.isFinishing());

        String bo = ((CallPeerParcel) call.getIntent().getParcelableExtra("call_peer_user")).getPeer().getUserId();
        ApiRequest decline = new ApiRequest("USER_UPDATE_CALL_LOG").put("call_status", CallStatus.DECLINED.getCode());
        decline.setItemId(callLogOf(bo).getString("id"));
        assertTrue(LocalService.getInstance().execute(bo, decline, null).isSuccess());
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(call, "h4-declined.png");
        assertEquals("Call declined", status.getText().toString());
        assertFalse(LiveMeetManager.isMeetInProgress());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(call.isFinishing());
    }

    /** Nobody answers: after the ring time the call screen reads No answer and closes. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnansweredCallReadsNoAnswer() throws Exception {
        android.app.Activity call = callBo(120_000);
        TextView status = call.findViewById(IdRes.call_status);
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals("Ringing", status.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LaunchApp.screenshot(call, "h4-no-answer.png");
        assertEquals("No answer", status.getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(call.isFinishing());

        // The call ended with it: no meet is left, and Tia's next Call rings Bo.
        StartMeetFromTabTest.awaitMeetWork();
        NotificationManager notes = (NotificationManager) call.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, Shadows.shadowOf(notes).size());
        assertFalse(LiveMeetManager.isMeetInProgress());
        android.app.Activity chat = ConversationScreens.open("Pair");
        ConversationScreens.tap(chat.getWindow().getDecorView(), "Call");
        android.app.Activity again = ConversationScreens.started(chat);
        assertEquals("Ringing", ((TextView) again.findViewById(IdRes.call_status)).getText().toString());
    }

    /** The caller hangs up while it rings: the call screen closes, Bo's call log reads it canceled. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hangingUpWhileItRingsCancelsTheCall() throws Exception {
        android.app.Activity call = callBo(1000);
        LaunchApp.screenshot(call, "h4-hang-up.png");
        call.findViewById(IdRes.meet_exit_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(call.isFinishing());

        String bo = ((CallPeerParcel) call.getIntent().getParcelableExtra("call_peer_user")).getPeer().getUserId();
        assertEquals(CallStatus.CANCELED.getCode(), callLogOf(bo).getLong("call_status"));
    }

    /** In a direct chat: once Jonas has a phone, Hana's title bar shows Call, and Call rings him. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void callInADirectChatRingsThePeerWithAPhone() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "jonas@example.com", "pw-j", "Jonas", "Veit").isSuccess());
        String jonas = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "hana@example.com", "pw-h", "Hana", "Ito").isSuccess());
        ApiRequest direct = new ApiRequest("CREATE_CONVERSATION");
        direct.addParam("user_ids", Collections.singletonList(jonas));
        assertTrue(client.send(direct, null).isSuccess());
        // Jonas saves his phone in his Profile after the chat is made
        assertTrue(ServiceTestAccounts.signIn(client, "jonas@example.com", "pw-j").isSuccess());
        ApiRequest phone = new ApiRequest("UPDATE_USER").addParam("phone_number", "+15105550142");
        assertTrue(client.send(phone, null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "hana@example.com", "pw-h").isSuccess());

        Activity chat = ConversationScreens.open("Jonas");
        LaunchApp.screenshot(chat, "h4-direct-chat.png");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ConversationScreens.tap(chat.getWindow().getDecorView(), "Call");
        Activity call = ConversationScreens.started(chat);
        LaunchApp.screenshot(call, "h4-direct-call.png");
        CallPeerParcel peer = call.getIntent().getParcelableExtra("call_peer_user");
        assertEquals("Jonas Veit", peer.getPeer().getName());
        assertEquals("Ringing", ((TextView) call.findViewById(IdRes.call_status)).getText().toString());
        assertEquals(CallStatus.RINGING.getCode(), callLogOf(jonas).getLong("call_status"));
    }

    /** In a chat of three: Call asks whom to call; the one picked is rung. Once Cy has left, Call rings Bo. */
    @Test
    public void callInAChatOfThreeAsksWhomToCall() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cy@example.com", "pw", "Cy", "B").isSuccess());
        String cy = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "tia@example.com", "pw-t", "Tia", "T").isSuccess());
        ApiRequest leave = new ApiRequest("BOARD_LEAVE");
        leave.setBinderId(ConversationScreens.groupChat(client, "Trio", bo, cy));
        android.app.Activity chat = ConversationScreens.open("Trio");
        ConversationScreens.tap(chat.getWindow().getDecorView(), "Call");
        ListView names = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("Cy B", names.getAdapter().getItem(1));
        names.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Cy B", calledPeer(chat));

        // The call over, Cy leaves the chat: Call then rings the one other member left.
        LiveMeetManager.getInstance().cleanup();
        assertTrue(ServiceTestAccounts.signIn(client, "cy@example.com", "pw").isSuccess());
        assertTrue(client.send(leave, null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "tia@example.com", "pw-t").isSuccess());
        chat = ConversationScreens.open("Trio");
        ConversationScreens.tap(chat.getWindow().getDecorView(), "Call");
        assertEquals("Bo B", calledPeer(chat));
    }
}

package tests.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.api.ApiClient;
import app.api.LocalOrgConsole;
import app.api.LocalService;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/** Pending invitations: in an org with board owner delegates, a member's invitation waits; the owner opens it from the chat and approves it, then denies the next. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PendingInvitesTest {

    @Test
    public void ownerApprovesMembersInvitation() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        String bob = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "cat@example.com", "pw-c", "Cat", "C").isSuccess());
        String cat = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "dan@example.com", "pw-d", "Dan", "D").isSuccess());
        String dan = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "eve@example.com", "pw-e", "Eve", "E").isSuccess());
        String eve = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        LocalService service = LocalService.getInstance();
        LocalOrgConsole.setBoardOwnerDelegate(service, client.getUserId(), true);
        String board = TimelineTabTest.createChat(client, "Plans");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(board);
        invite.addParam("user_ids", java.util.Arrays.asList(bob, dan));
        assertTrue(client.send(invite, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, "Plans").performClick();
        OpenChat.ChatActivity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // while Ann has the chat open, Bob invites Cat: the invitation waits for Ann
        ApiRequest byBob = new ApiRequest("BOARD_INVITE");
        byBob.setBinderId(board);
        byBob.addParam("user_ids", Collections.singletonList(cat));
        assertTrue(service.execute(bob, byBob, null).isSuccess());
        assertEquals(null, service.readProperty(board, cat, "status"));
        ShadowLooper.idleMainLooper();
        Button pending = chat.findViewById(IdRes.chat2_pending);
        assertEquals(View.VISIBLE, pending.getVisibility());
        assertEquals("Invitations waiting for approval: 1", pending.getText().toString());
        assertTrue(texts(chat.getWindow().getDecorView()).contains("Bob B invited Cat C to Plans; waiting for approval|"));

        pending.performClick();
        Intent started = Shadows.shadowOf(chat).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(android.R.id.list);
        View row = list.getChildAt(0);
        TextView text = row.findViewById(IdRes.tv_pending_invite_text);
        assertEquals("Bob B invited Cat C to Plans; waiting for approval", text.getText().toString());

        row.findViewById(IdRes.btn_pending_approve).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("member", service.readProperty(board, cat, "status"));
        assertEquals("Bob B's invitation of Cat C to Plans was approved by Ann A",
                ((TextView) list.getChildAt(0).findViewById(IdRes.tv_pending_invite_text)).getText().toString());
        LaunchApp.screenshot(screen, "i4-pending-invites.png");
        assertTrue(texts(chat.getWindow().getDecorView()).contains("Ann approved Bob B's invitation of Cat C to Plans|"));

        // Bob invites Eve too; Ann denies it, and with none waiting the chat's button goes
        byBob.addParam("user_ids", Collections.singletonList(eve));
        assertTrue(service.execute(bob, byBob, null).isSuccess());
        ShadowLooper.idleMainLooper();
        assertEquals("Invitations waiting for approval: 1", pending.getText().toString());
        pending.performClick();
        screen = Robolectric.buildActivity(MXStackActivity.class, Shadows.shadowOf(chat).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View deny = list.getChildAt(i).findViewById(IdRes.btn_pending_deny);
            if (deny.getVisibility() == View.VISIBLE) deny.performClick();
        }
        ShadowLooper.idleMainLooper();
        assertEquals(null, service.readProperty(board, eve, "status"));
        assertEquals(View.GONE, pending.getVisibility());
        LaunchApp.screenshot(chat, "i4-denied.png");
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}

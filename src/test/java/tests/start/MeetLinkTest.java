package tests.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.meetsdk.Participant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.api.LocalService;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.model.SessionParticipant;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;

/**
 * A meeting link opened while nobody is signed in reaches the sign-in page, and the app
 * (SessionApp's meet-link detector) keeps the link to open once signed in; it also offers to join
 * at once as a guest, who types a name and is in the meet.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MeetLinkTest {
    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void meetingLinkOpenedSignedOutIsKeptForAfterSignIn() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        client.send(new ApiRequest("SIGN_UP").addParam("email", "ann@example.com").addParam("password", "pw-a")
                .addParam("org_id", "acme.portal.example"), null);
        ServiceTestAccounts.signOut(client);
        Uri link = Uri.parse("summitven://acme.example/meet?sessioncode=482913");
        Intent open = new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), OnBoardingActivity.class);
        Activity signIn = Robolectric.buildActivity(OnBoardingActivity.class, open).setup().get();
        assertEquals(android.view.View.VISIBLE, signIn.findViewById(app.config.IdRes.btn_unlock_log_in).getVisibility());
        while (Shadows.shadowOf(signIn).getNextStartedActivity() != null) {
        }

        // once signed in, the landing screen opens the link it kept
        Activity main = StartTest.signInAndLand("acme", "ann@example.com", "pw-a");
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("the kept link is opened", next);
        assertEquals(link, next.getData());
    }

    private static Intent nextStarted(Activity from, Class<?> screen) {
        Intent next;
        while ((next = Shadows.shadowOf(from).getNextStartedActivity()) != null) {
            if (screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("not opened: " + screen.getSimpleName());
    }

    @Test
    public void aGuestJoinsTheMeetFromItsLink() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        // Ann's portal is the build's service domain (localhost); she starts a meet there.
        ApiRequest signUp = new ApiRequest("SIGN_UP");
        signUp.addParam("email", "ann@example.com");
        signUp.addParam("password", "pw-a");
        signUp.addParam("first_name", "Ann");
        signUp.addParam("last_name", "A");
        signUp.addParam("org_id", "localhost");
        assertTrue(client.send(signUp, null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        AtomicReference<String> key = new AtomicReference<>();
        LiveMeetManager.getInstance().startMeetWithKey("Open day", null, new LiveMeetManager.StartSessionCallback() {
            @Override
            public void onStarted(String sessionKey) {
                key.set(sessionKey);
            }
        });
        assertNotNull(key.get());
        LiveMeetManager.getInstance().cleanup();
        ServiceTestAccounts.signOut(client);

        // The guest's phone opens the link: the sign-in page, which offers to join the meeting.
        Uri link = Uri.parse("summitven://localhost/meet?sessioncode=" + key.get());
        ActivityController<OnBoardingActivity> signIn = Robolectric.buildActivity(OnBoardingActivity.class,
                new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)).setup();
        Activity handler = Robolectric.buildActivity(MoxoSchemeActivity.class, nextStarted(signIn.get(), MoxoSchemeActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // the dialog's screen has no bar (with the app's name)
        assertEquals(null, ((androidx.appcompat.app.AppCompatActivity) handler).getSupportActionBar());
        AlertDialog detected = (AlertDialog) ShadowDialog.getLatestDialog();
        detected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(handler.isFinishing());

        // Back on the sign-in page, the join goes on to the guest's form.
        signIn.pause().resume();
        Activity form = Robolectric.buildActivity(PreJoinMeetingActivity.class, nextStarted(signIn.get(), PreJoinMeetingActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // the form's own bar (close) and the meeting's name, under no bar with the app's name
        assertEquals(null, ((androidx.appcompat.app.AppCompatActivity) form).getSupportActionBar());
        assertEquals("Open day", ((android.widget.TextView) form.findViewById(IdRes.tv_title)).getText().toString());
        assertEquals("Full name (required)", String.valueOf(((com.google.android.material.textfield.TextInputLayout) form.findViewById(IdRes.input_layout_name)).getHint()));
        ((EditText) form.findViewById(IdRes.edit_name)).setText("Gus Guest");
        form.findViewById(IdRes.btn_join).performClick();
        ShadowLooper.idleMainLooper();

        LiveMeetManager manager = LiveMeetManager.getInstance();
        assertTrue(LiveMeetManager.isCurrentMeet(key.get()));
        List<String> names = new ArrayList<>();
        for (Participant p : manager.getParticipants()) {
            names.add(((SessionParticipant) p).getString("name"));
        }
        assertEquals(List.of("Ann A", "Gus Guest"), names);
        assertEquals("Gus Guest", manager.getMyRoster().getString("name"));
        assertTrue(form.isFinishing());
        // the meeting's screen opens for the guest
        Intent meet = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.belrazo.binder.ui.meet.LiveMeetActivity.class.getName(), meet.getComponent().getClassName());
        Activity live = Robolectric.buildActivity(com.belrazo.binder.ui.meet.LiveMeetActivity.class, meet).setup().get();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(live, "c12-live-meet.png");
        assertTrue(live.findViewById(IdRes.meet_exit_btn).isShown());
    }

    /** A guest's Join for a meet with a waiting room opens the waiting room; the host admits them. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aGuestWaitsUntilTheHostAdmitsThem() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        // Ann's portal is the build's service domain (localhost), as the link's
        assertTrue(client.send(new ApiRequest("SIGN_UP").put("email", "ann@example.com").put("password", "pw-a")
                .put("first_name", "Ann").put("last_name", "A").put("org_id", "localhost"), null).isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        String ann = client.getUserId();
        ApiResponse meet = client.send(new ApiRequest("SCHEDULE_MEET").put("topic", "Open day")
                .put("scheduled_start_time", System.currentTimeMillis()).put("scheduled_end_time", System.currentTimeMillis() + 3600_000)
                .put("enable_waiting_room", true), null);
        String key = meet.getData().getString("session_key");
        assertTrue(client.send(new ApiRequest("START_MEET_SESSION").put("board_id", meet.getData().getString("board_id")), null).isSuccess());
        ServiceTestAccounts.signOut(client);

        Uri link = Uri.parse("summitven://localhost/meet?sessioncode=" + key);
        ActivityController<OnBoardingActivity> signIn = Robolectric.buildActivity(OnBoardingActivity.class,
                new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)).setup();
        Robolectric.buildActivity(MoxoSchemeActivity.class, nextStarted(signIn.get(), MoxoSchemeActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        signIn.pause().resume();
        Activity form = Robolectric.buildActivity(PreJoinMeetingActivity.class, nextStarted(signIn.get(), PreJoinMeetingActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) form.findViewById(IdRes.edit_name)).setText("Gus Guest");
        form.findViewById(IdRes.btn_join).performClick();
        ShadowLooper.idleMainLooper();

        Activity room = Robolectric.buildActivity(WaitingRoomActivity.class, nextStarted(form, WaitingRoomActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(room, "h6-waiting-room.png");
        // the screen tells the guest to wait and offers to leave
        assertTrue(room.findViewById(IdRes.tv_waiting_message).isShown());
        assertEquals("Leave", ((android.widget.Button) room.findViewById(IdRes.btn_leave)).getText().toString());
        ApiRequest admit = new ApiRequest("UPDATE_WAITING_USER").put("board_id", meet.getData().getString("board_id"))
                .put("waiting_users", List.of(client.getGuestId())).put("waiting_user_status", 20L);
        assertTrue(LocalService.getInstance().execute(ann, admit, null).isSuccess());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(LiveMeetManager.isCurrentMeet(key));
        assertEquals("Gus Guest", LiveMeetManager.getInstance().getMyRoster().getString("name"));
        assertTrue(room.isFinishing());
        // the meeting's screen opens for the admitted guest
        Intent opened;
        do {
            opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (opened != null && !com.belrazo.binder.ui.meet.LiveMeetActivity.class.getName().equals(opened.getComponent().getClassName()));
        assertNotNull(opened);
    }
}

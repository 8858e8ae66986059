package tests.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tests.start.LaunchApp.findList;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.profile.presence.SelectUserActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/**
 * From the app's start: my entry in a chat's members opens my details; their status row opens
 * the status list, where each preset picked reads as picked and a new status is saved, listed, and
 * picked, and my details then show it. Out of office opens again as saved; a message written with
 * Add is edited and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StatusFromMyDetailsTest {

    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
        ShadowLooper.idleMainLooper();
    }

    static View rowWithText(RecyclerView list, int textId, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the entry of the popup menu just shown that reads text. */
    static void tapPopupEntry(String text) {
        ListView items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) items.performItemClick(null, i, items.getAdapter().getItemId(i));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Launches, long-taps the chat, taps the member's row in its settings: their ProfileDetailsActivity. */
    public static ProfileDetailsActivity openMemberProfile(String chat, String member) throws Exception {
        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, chat).performLongClick();
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        OpenChatSetting.ChatSettingActivity settings =
                Robolectric.buildActivity(OpenChatSetting.ChatSettingActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        View mine = rowWithText(settings.findViewById(R.id.members_list), R.id.tv_title, member);
        assertNotNull(mine);
        mine.performClick();
        Intent profile = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(ProfileDetailsActivity.class.getName(), profile.getComponent().getClassName());
        ProfileDetailsActivity details = Robolectric.buildActivity(ProfileDetailsActivity.class, profile).setup().get();
        ShadowLooper.idleMainLooper();
        return details;
    }

    @Test
    public void savedStatusIsListedPickedAndShownOnMyDetails() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "Lee").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        TimelineTabTest.createChat(client, "Plan");

        ProfileDetailsActivity details = openMemberProfile("Plan", "Ann");
        TextView status = details.findViewById(R.id.status_presence_text);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Available"));

        details.findViewById(R.id.online_status_row).performClick();
        Intent edit = Shadows.shadowOf(details).getNextStartedActivity();
        EditPresenceActivity presence = Robolectric.buildActivity(EditPresenceActivity.class, edit).setup().get();
        assertEquals("Status", presence.getSupportActionBar().getTitle().toString());
        ShadowLooper.idleMainLooper();
        RecyclerView list = presence.findViewById(R.id.status_list);
        int before = list.getAdapter().getItemCount();
        LaunchApp.screenshot(presence, "i2-status-list.png");
        // Available is listed; each preset picked reads as picked, and the rows still respond after it
        assertTrue(rowWithText(list, R.id.tv_presence_title, "Available").isShown());
        for (String picked : new String[]{"Do not disturb", "Away", "Busy"}) {
            rowWithText(list, R.id.tv_presence_title, picked).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(status.getText().toString(), status.getText().toString().startsWith(picked));
            if ("Away".equals(picked)) assertEquals("Away", status.getText().toString());
            assertTrue(((RadioButton) rowWithText(list, R.id.tv_presence_title, picked).findViewById(R.id.rb_presence_status)).isChecked());
        }
        presence.findViewById(R.id.add_status).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) presence.findViewById(R.id.status_title)).setText("Gym");
        ((EditText) presence.findViewById(R.id.status_content)).setText("till 6");
        ((Toolbar) presence.findViewById(R.id.edit_status_toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();

        list = presence.findViewById(R.id.status_list);
        assertEquals(before + 1, list.getAdapter().getItemCount());
        View gym = rowWithText(list, R.id.tv_presence_primary, "Gym");
        assertNotNull(gym);
        gym.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(status.getText().toString(), status.getText().toString().contains("Gym"));
        // the status written (of kind Available) is the one marked, and Available can be picked again
        assertTrue(((RadioButton) rowWithText(list, R.id.tv_presence_primary, "Gym").findViewById(R.id.rb_presence_status)).isChecked());
        rowWithText(list, R.id.tv_presence_title, "Available").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Available", status.getText().toString());

        // back in a new status's editor goes back to the list
        presence.findViewById(R.id.add_status).performClick();
        ShadowLooper.idleMainLooper();
        presence.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(presence.isFinishing());
        assertTrue(presence.findViewById(R.id.status_list).isShown());

        // out of office, turned on with its first message, shows on my details
        details.findViewById(R.id.away_status_row).performClick();
        EditPresenceActivity away = Robolectric.buildActivity(EditPresenceActivity.class,
                Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((SwitchCompat) away.findViewById(R.id.ooo_switch)).setChecked(true);
        ShadowLooper.idleMainLooper();
        // a new message's back arrow leaves it unsaved; one written with Add is listed among the messages to pick
        away.findViewById(R.id.ooo_add_button).performClick();
        ShadowLooper.idleMainLooper();
        LaunchApp.screenshot(away, "i2-new-ooo-message.png");
        Toolbar editor = away.findViewById(app.config.IdRes.TOOLBAR);
        for (int i = 0; i < editor.getChildCount(); i++) {
            if (editor.getChildAt(i) instanceof android.widget.ImageButton) editor.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
        assertFalse(editor.isShown());
        assertTrue(away.findViewById(R.id.message_list).isShown());
        away.findViewById(R.id.ooo_add_button).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) away.findViewById(app.config.IdRes.TITLE_FIELD)).setText("Holiday");
        ((EditText) away.findViewById(app.config.IdRes.CONTENT_FIELD)).setText("Back on Monday");
        ((Toolbar) away.findViewById(app.config.IdRes.TOOLBAR)).getMenu().performIdentifierAction(app.config.IdRes.ACTION_SAVE, 0);
        ShadowLooper.idleMainLooper();
        rowWithText(away.findViewById(R.id.message_list), app.config.IdRes.item_title, "Holiday").performClick();
        ((Toolbar) away.findViewById(R.id.ooo_toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(away.isFinishing());
        assertEquals("Out of office - Back on Monday", status.getText().toString());
        TextView awayMessage = details.findViewById(R.id.away_status_row).findViewById(R.id.meet_detail_text);
        assertTrue(awayMessage.isShown());
        assertEquals("Back on Monday", awayMessage.getText().toString());
        LaunchApp.screenshot(details, "i2-out-of-office.png");

        // opened again while its period runs, it shows as saved; the message written with Add is edited (staying picked, so
        // Save keeps the new text), then deleted
        details.findViewById(R.id.away_status_row).performClick();
        away = Robolectric.buildActivity(EditPresenceActivity.class, Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((SwitchCompat) away.findViewById(R.id.ooo_switch)).isChecked());
        View holiday = rowWithText(away.findViewById(R.id.message_list), app.config.IdRes.item_title, "Holiday");
        assertTrue(((RadioButton) holiday.findViewById(app.config.IdRes.item_radio)).isChecked());
        assertTrue(holiday.findViewById(app.config.IdRes.item_more).isShown());
        holiday.findViewById(app.config.IdRes.item_more).performClick();
        ShadowLooper.idleMainLooper();
        tapPopupEntry("Edit");
        ((EditText) away.findViewById(app.config.IdRes.CONTENT_FIELD)).setText("Back on Tuesday");
        ((Toolbar) away.findViewById(app.config.IdRes.TOOLBAR)).getMenu().performIdentifierAction(app.config.IdRes.ACTION_SAVE, 0);
        ShadowLooper.idleMainLooper();
        holiday = rowWithText(away.findViewById(R.id.message_list), app.config.IdRes.item_title, "Holiday");
        assertEquals("Back on Tuesday", ((TextView) holiday.findViewById(app.config.IdRes.item_subtitle)).getText().toString());
        assertTrue(((RadioButton) holiday.findViewById(app.config.IdRes.item_radio)).isChecked());
        ((Toolbar) away.findViewById(R.id.ooo_toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Out of office - Back on Tuesday", status.getText().toString());
        details.findViewById(R.id.away_status_row).performClick();
        away = Robolectric.buildActivity(EditPresenceActivity.class, Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        holiday = rowWithText(away.findViewById(R.id.message_list), app.config.IdRes.item_title, "Holiday");
        holiday.findViewById(app.config.IdRes.item_more).performClick();
        ShadowLooper.idleMainLooper();
        tapPopupEntry("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(rowWithText(away.findViewById(R.id.message_list), app.config.IdRes.item_title, "Holiday"));
        assertEquals("Mentions and direct messages", ((TextView) details.findViewById(R.id.notify_mentions_radio)).getText().toString());

        // the Availability row opens the user's meeting availability
        details.findViewById(R.id.availability_row).performClick();
        assertEquals(MeetRequestAvailabilityActivity.class.getName(),
                Shadows.shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    /** The backup user picked for out of office is shown when out of office is opened again; Remove takes them off. */
    @Test
    public void backupUserPickedIsShownWhenOutOfOfficeOpensAgain() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "Lee").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw-a").isSuccess());
        assertTrue(client.send(new ApiRequest("CREATE_RELATION").addParam("email", "bob@example.com")
                .addParam("first_name", "Bob").addParam("last_name", "Stone"), null).isSuccess());
        TimelineTabTest.createChat(client, "Plan");

        ProfileDetailsActivity details = openMemberProfile("Plan", "Ann");
        details.findViewById(R.id.away_status_row).performClick();
        EditPresenceActivity away = Robolectric.buildActivity(EditPresenceActivity.class,
                Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((SwitchCompat) away.findViewById(R.id.ooo_switch)).setChecked(true);
        ShadowLooper.idleMainLooper();
        away.findViewById(R.id.add_backup_user).performClick();
        Intent pick = Shadows.shadowOf(away).getNextStartedActivity();
        SelectUserActivity select = Robolectric.buildActivity(SelectUserActivity.class, pick).setup().get();
        ShadowLooper.idleMainLooper();
        ListView people = findList(select.findViewById(R.id.contact_fragment_holder));
        people.performItemClick(people.getChildAt(0), 0, people.getAdapter().getItemId(0));
        Shadows.shadowOf(away).receiveResult(pick, Activity.RESULT_OK, Shadows.shadowOf(select).getResultIntent());
        ShadowLooper.idleMainLooper();
        rowWithText(away.findViewById(R.id.message_list), app.config.IdRes.item_title, "On vacation").performClick();
        ((Toolbar) away.findViewById(R.id.ooo_toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(away.isFinishing());

        details.findViewById(R.id.away_status_row).performClick();
        away = Robolectric.buildActivity(EditPresenceActivity.class, Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        View backup = away.findViewById(R.id.backup_user_item);
        assertTrue(backup.isShown());
        String name = ((TextView) ((android.view.ViewGroup) backup).getChildAt(0)).getText().toString();
        assertTrue(name, name.startsWith("Bob"));
        LaunchApp.screenshot(away, "i2-ooo-backup-user.png");
        // its Remove button takes the backup user off
        TextView remove = (TextView) ((android.view.ViewGroup) backup).getChildAt(2);
        assertEquals("Remove", remove.getText().toString());
        remove.performClick();
        assertFalse(backup.isShown());
        assertTrue(away.findViewById(R.id.add_backup_user).isShown());
    }
}

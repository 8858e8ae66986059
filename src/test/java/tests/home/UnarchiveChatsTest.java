package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;

/** Unarchive: the account screen's Archived row lists the archived chats; the one checked on its unarchive screen goes back. */
@RunWith(RobolectricTestRunner.class)
public class UnarchiveChatsTest {

    @Test
    public void checkedChatIsUnarchived() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        app.core.AppContext.getInstance().getArchivedBinders().release();
        assertTrue(ServiceTestAccounts.signUp(client, "una@example.com", "pw", "Una", "U").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "una@example.com", "pw").isSuccess());
        String old = TimelineTabTest.createChat(client, "Old project");
        ApiRequest archive = new ApiRequest("ARCHIVE_BOARD");
        archive.addParam("is_archive", true);
        archive.addParam("boards", Collections.singletonList(old));
        assertTrue(client.send(archive, null).isSuccess());

        android.app.Activity main = LaunchApp.launch();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.main_account).performClick();
        ProfileDetailsActivity profile = Robolectric.buildActivity(ProfileDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        profile.findViewById(R.id.jb).performClick();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("search row and the archived chat", 2,
                ((RecyclerView) screen.findViewById(R.id.archived_binders_list)).getAdapter().getItemCount());

        assertEquals("Archived", String.valueOf(screen.getSupportActionBar().getTitle()));
        // the archived list's menu opens the unarchive screen
        assertTrue(shadowOf(screen).clickMenuItem(R.id.archived_menu_action));
        ShadowLooper.idleMainLooper();
        assertEquals("Unarchive chats", String.valueOf(screen.getSupportActionBar().getTitle()));
        RecyclerView list = screen.findViewById(R.id.unarchived_binders_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Search", String.valueOf(((androidx.appcompat.widget.SearchView) list.getLayoutManager().findViewByPosition(0)).getQueryHint()));
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Old project", ((TextView) row.findViewById(R.id.unarchived_chat_title)).getText().toString());
        row.performClick();
        Toolbar toolbar = screen.findViewById(R.id.unarchived_binders_toolbar);
        View unarchive = toolbar.getMenu().findItem(R.id.menu_unarchive).getActionView().findViewById(R.id.action_button);
        unarchive.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        boolean archived = true;
        for (String entry : client.getStringListProperty(client.getUserId(), "", "boards")) {
            if (old.equals(client.getStringProperty(client.getUserId(), entry, "board_id"))) {
                archived = client.getBooleanProperty(client.getUserId(), entry, "is_archived");
            }
        }
        assertTrue("back in the chats", !archived);
        // the archived list it returns to no longer lists it
        assertEquals("search row only", 1,
                ((RecyclerView) screen.findViewById(R.id.archived_binders_list)).getAdapter().getItemCount());
    }
}

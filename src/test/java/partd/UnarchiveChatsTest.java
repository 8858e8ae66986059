package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;
import com.belrazo.mepsdk.timeline.ArchivedConversationsActivity;
import com.belrazo.mepsdk.timeline.SdkArchivedChatRepository;

/** D1 unarchive: from the archived screen, the chat checked on the unarchive screen goes back to the timeline. */
@RunWith(RobolectricTestRunner.class)
public class UnarchiveChatsTest {

    @Test
    public void checkedChatIsUnarchived() {
        ApiClient client = ServiceTestAccounts.freshService();
        AppContext.getInstance().getArchivedBinders().release();
        assertTrue(ServiceTestAccounts.signUp(client, "una@example.com", "pw", "Una", "U").isSuccess());
        UserBinderInteractorImpl conversations = BinderService.getInstance().makeUserBindersInteractor();
        final List<UserBinder> created = new ArrayList<>();
        ResultCallback<UserBinder> into = new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                created.add(binder);
            }
        };
        conversations.createBinder3("Old project", false, false, into);
        conversations.createBinder3("Older project", false, false, into);
        List<String> ids = new ArrayList<>();
        for (UserBinder b : created) ids.add(b.getBoardId());
        conversations.addMembers(ids, true, null);

        ActivityController<ArchivedConversationsActivity> controller =
                Robolectric.buildActivity(ArchivedConversationsActivity.class).setup();
        ArchivedConversationsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        NavController nav = Navigation.findNavController(activity, IdRes.archived_nav_host);
        nav.navigate(IdRes.archived_action_destination);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(IdRes.unarchived_binders_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("search row and two chats", 3, list.getAdapter().getItemCount());
        View row = null;
        for (int i = 1; i < 3; i++) {
            View v = list.getLayoutManager().findViewByPosition(i);
            if ("Old project".contentEquals(((android.widget.TextView) v.findViewById(IdRes.unarchived_chat_title)).getText())) row = v;
        }
        row.performClick();
        Toolbar toolbar = activity.findViewById(IdRes.unarchived_binders_toolbar);
        View unarchive = toolbar.getMenu().findItem(IdRes.menu_unarchive).getActionView().findViewById(IdRes.action_button);
        assertTrue(unarchive.isEnabled());
        unarchive.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> stillArchived = new ArrayList<>();
        for (com.belrazo.mepsdk.timeline.ChatWrapper c : SdkArchivedChatRepository.INSTANCE.getArchivedChats()) stillArchived.add(c.getTitle());
        assertEquals(Collections.singletonList("Older project"), stillArchived);
        assertEquals(IdRes.archived_conversations, nav.getCurrentDestination().getId());
        controller.destroy();
    }
}

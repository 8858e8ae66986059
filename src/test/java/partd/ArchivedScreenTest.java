package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.chatsearch.ChatSearchResult;
import app.core.AppContext;
import app.config.IdRes;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;
import com.belrazo.mepsdk.timeline.ArchivedConversationsActivity;
import com.belrazo.mepsdk.timeline.ArchivedConversationsViewModel;
import com.belrazo.mepsdk.timeline.ChatWrapper;

/** D1 archived screen: it lists the archived chat, and a typed search finds it by title. */
@RunWith(RobolectricTestRunner.class)
public class ArchivedScreenTest {

    private static List<String> titles(List<ChatWrapper> chats) {
        List<String> out = new ArrayList<>();
        for (ChatWrapper c : chats) out.add(c.getTitle());
        return out;
    }

    @Test
    public void archivedChatIsListedAndFoundByTitle() {
        ApiClient client = ServiceTestAccounts.freshService();
        AppContext.getInstance().getArchivedBinders().release();
        assertTrue(ServiceTestAccounts.signUp(client, "dee@example.com", "pw", "Dee", "D").isSuccess());
        UserBinderInteractorImpl conversations = BinderService.getInstance().makeUserBindersInteractor();
        final List<UserBinder> created = new ArrayList<>();
        conversations.createBinder3("Launch plan", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                created.add(binder);
            }
        });
        conversations.createBinder3("Budget", false, false, null);
        conversations.addMembers(Collections.singletonList(created.get(0).getBoardId()), true, null);

        ActivityController<ArchivedConversationsActivity> controller =
                Robolectric.buildActivity(ArchivedConversationsActivity.class).setup();
        ArchivedConversationsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ArchivedConversationsViewModel model = new ViewModelProvider(activity).get(ArchivedConversationsViewModel.class);
        assertEquals(Collections.singletonList("Launch plan"), titles(model.getSearchResults().getValue().getChats()));
        RecyclerView list = activity.findViewById(IdRes.archived_binders_list);
        assertEquals("search row and one chat", 2, list.getAdapter().getItemCount());

        SearchView search = (SearchView) list.getLayoutManager().findViewByPosition(0);
        search.setQuery("launch", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ChatSearchResult found = model.getSearchResults().getValue();
        assertEquals("launch", found.getKeyword());
        assertEquals(Collections.singletonList("Launch plan"), titles(found.getTitleMatchedChats()));
        assertEquals(View.GONE, activity.findViewById(IdRes.archived_binders_empty).getVisibility());
        controller.destroy();
    }
}

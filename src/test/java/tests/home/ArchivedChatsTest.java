package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.chatsearch.ChatSearchResult;
import app.core.AppContext;
import app.feed.BoardFeed;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;
import com.belrazo.mepsdk.timeline.ArchivedChatManager;
import com.belrazo.mepsdk.timeline.ChatWrapper;
import com.belrazo.mepsdk.timeline.SdkArchivedChatRepository;

/**
 * Archived list: chats archived by hand come first, then auto-archived ones; a chat archived by
 * hand after being auto-archived is listed once; an unarchived chat leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchivedChatsTest {

    private static List<String> titles(MutableLiveData<ChatSearchResult> data) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ChatWrapper c : data.getValue().getChats()) out.add(c.getTitle());
        return out;
    }

    @Test
    public void manualThenAutoArchivedChatsListedOnce() {
        ApiClient client = ServiceTestAccounts.freshService();
        AppContext.getInstance().getArchivedBinders().release();
        assertTrue(ServiceTestAccounts.signUp(client, "dee@example.com", "pw", "Dee", "D").isSuccess());
        UserBinderInteractorImpl conversations = BinderService.getInstance().makeUserBindersInteractor();
        final List<UserBinder> created = new ArrayList<>();
        ResultCallback<UserBinder> keep = new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                created.add(binder);
            }
        };
        conversations.createBinder3("Launch plan", false, false, keep);
        conversations.createBinder3("Budget", false, false, keep);
        UserBinder launch = created.get(0);
        UserBinder budget = created.get(1);

        MutableLiveData<ChatSearchResult> data = new MutableLiveData<>();
        ArchivedChatManager manager = new ArchivedChatManager(SdkArchivedChatRepository.INSTANCE, data);
        SdkArchivedChatRepository.INSTANCE.addCollectionListener(manager);

        manager.addAutoArchived(Collections.singletonList(
                new BoardFeed.FeedItem(budget.getBoardId(), budget.getId())), true);
        assertEquals(Collections.singletonList("Budget"), titles(data));

        conversations.addMembers(Collections.singletonList(launch.getBoardId()), true, null);
        assertEquals(Arrays.asList("Launch plan", "Budget"), titles(data));
        conversations.addMembers(Collections.singletonList(budget.getBoardId()), true, null);
        assertEquals(Arrays.asList("Launch plan", "Budget"), titles(data));

        conversations.addMembers(Collections.singletonList(launch.getBoardId()), false, null);
        assertEquals(Collections.singletonList("Budget"), titles(data));
        SdkArchivedChatRepository.INSTANCE.removeCollectionListener(manager);
    }
}

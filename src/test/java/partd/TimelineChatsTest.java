package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.ApiClient;
import app.chatsearch.BaseSearchState;
import app.chatsearch.ChatGroupsState;
import app.chatsearch.MemberMatchSearchState;
import app.chatsearch.ModeDataListener;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;
import com.belrazo.mepsdk.timeline.ArchivedChatSearchPresenter;
import com.belrazo.mepsdk.timeline.ChatListProvider;
import com.belrazo.mepsdk.timeline.ChatWrapper;
import com.belrazo.mepsdk.timeline.SessionListenerRegistry;
import com.belrazo.mepsdk.timeline.TitledSearchPresenter;

/** D1: the timeline's chat list and its archived mode, fed by the signed-in user's conversations. */
@RunWith(RobolectricTestRunner.class)
public class TimelineChatsTest {
    private final List<BaseSearchState> states = new ArrayList<>();
    private final ModeDataListener listener = (state, reserve) -> states.add(state);

    private BaseSearchState last() {
        shadowOf(Looper.getMainLooper()).idle();
        return states.get(states.size() - 1);
    }

    private static List<String> titles(List<ChatWrapper> chats) {
        List<String> out = new ArrayList<>();
        for (ChatWrapper c : chats) out.add(c.getTitle());
        return out;
    }

    @Test
    public void chatsListArchiveAndUnarchive() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "dee@example.com", "pw", "Dee", "D").isSuccess());
        UserBinderInteractorImpl conversations = BinderService.getInstance().makeUserBindersInteractor();
        final UserBinder[] created = new UserBinder[1];
        conversations.createBinder3("Launch plan", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                created[0] = binder;
            }
        });

        ChatListProvider provider = new ChatListProvider(SessionListenerRegistry.INSTANCE);
        provider.setListener(new ArchivedChatSearchPresenter(listener, provider));
        SessionListenerRegistry.INSTANCE.addCollectionListener(provider);
        MemberMatchSearchState all = (MemberMatchSearchState) last();
        assertEquals(Collections.singletonList("Launch plan"), titles(all.getChats()));

        conversations.createBinder3("Budget", false, false, null);
        assertEquals(2, ((MemberMatchSearchState) last()).getChats().size());
        provider.search("PLAN", Collections.emptyList(), true);
        assertEquals(Collections.singletonList("Launch plan"), titles(((MemberMatchSearchState) last()).getChats()));
        provider.clearSearch();

        List<String> ids = Collections.singletonList(created[0].getBoardId());
        conversations.addMembers(ids, true, null);
        assertEquals("archived chats leave the list", Collections.singletonList("Budget"),
                titles(((MemberMatchSearchState) last()).getChats()));

        provider.setListener(new TitledSearchPresenter(listener, provider, "Archived"));
        ChatGroupsState archived = (ChatGroupsState) last();
        assertTrue(archived.isArchived());
        assertEquals(Collections.singletonList("Launch plan"), titles(archived.getGroups().get("Archived").getChats()));

        conversations.addMembers(ids, false, null);
        assertTrue("unarchived chats leave the archived list", ((ChatGroupsState) last()).getGroups().isEmpty());
    }

}

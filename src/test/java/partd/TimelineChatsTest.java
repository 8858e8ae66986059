package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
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
import app.chatsearch.TimelineView;
import app.meet.BinderApi;
import app.meet.BinderService;
import app.meet.ItemService2;
import app.meet.ResultCallback;
import app.meet.SearchClient;
import app.meet.ServiceTestAccounts;
import app.meet.UserBinderInteractorImpl;
import app.meet.UserMeetsInteractor;
import app.model.UserBinder;
import chatsearch.ChatListPresenter;
import com.belrazo.mepsdk.timeline.ChatWrapper;
import com.belrazo.mepsdk.timeline.MeetWrapper;
import com.belrazo.mepsdk.timeline.SdkArchivedChatRepository;
import com.belrazo.mepsdk.timeline.SessionListenerRegistry;
import media.MediaInfo;

/**
 * D1: the timeline's presenter, built as TimelineFragment builds it, lists the user's
 * conversations, searches them, and moves archived ones to the Archived mode and back.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineChatsTest {
    private final List<BaseSearchState> states = new ArrayList<>();

    private final TimelineView view = new TimelineView() {
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
        @Override public void onTipShown(String line) { }
        @Override public void showMeets(ArrayList<MeetWrapper> items) { }
        @Override public void onDataUpdated(BaseSearchState state, boolean dataReady) { states.add(state); }
        @Override public void showMessage(int msgRes) { }
        @Override public void showErrorDialog(String message) { }
        @Override public void onTitleClicked(String launch) { }
        @Override public void openItem(MediaInfo item, Bundle argument) { }
    };

    private BaseSearchState last() {
        shadowOf(Looper.getMainLooper()).idle();
        return states.get(states.size() - 1);
    }

    private static List<String> titles(List<ChatWrapper> chats) {
        List<String> out = new ArrayList<>();
        for (ChatWrapper c : chats) out.add(c.getTitle());
        return out;
    }

    private static ChatListPresenter timelinePresenter() throws Exception {
        java.lang.reflect.Constructor<?> c = Class.forName("com.belrazo.mepsdk.timeline.FlowTemplateViewModel")
                .getDeclaredConstructor(BinderApi.class, SessionListenerRegistry.class, SdkArchivedChatRepository.class,
                        ItemService2.class, BinderService.class);
        c.setAccessible(true);
        return (ChatListPresenter) c.newInstance(BinderService.getInstance().getBinderRepository(),
                SessionListenerRegistry.INSTANCE, SdkArchivedChatRepository.INSTANCE, new SearchClient(), new UserMeetsInteractor());
    }

    @Test
    public void chatsListSearchArchiveAndUnarchive() throws Exception {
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

        ChatListPresenter presenter = timelinePresenter();
        presenter.attachView(view);
        assertEquals(100, presenter.getMode());
        assertEquals(Collections.singletonList("Launch plan"), titles(((MemberMatchSearchState) last()).getChats()));

        conversations.createBinder3("Budget", false, false, null);
        assertEquals(2, ((MemberMatchSearchState) last()).getChats().size());
        presenter.search("PLAN", false);
        assertEquals(Collections.singletonList("Launch plan"), titles(((MemberMatchSearchState) last()).getChats()));
        presenter.search("", false);
        assertEquals(2, ((MemberMatchSearchState) last()).getChats().size());

        List<String> ids = Collections.singletonList(created[0].getBoardId());
        conversations.addMembers(ids, true, null);
        assertEquals("archived chats leave the list", Collections.singletonList("Budget"),
                titles(((MemberMatchSearchState) last()).getChats()));

        presenter.setMode(400);
        ChatGroupsState archived = (ChatGroupsState) last();
        assertTrue(archived.isArchived());
        assertEquals(Collections.singletonList("Launch plan"),
                titles(archived.getGroups().values().iterator().next().getChats()));

        conversations.addMembers(ids, false, null);
        assertTrue("unarchived chats leave the archived list", ((ChatGroupsState) last()).getGroups().isEmpty());
        presenter.destroy();
    }
}

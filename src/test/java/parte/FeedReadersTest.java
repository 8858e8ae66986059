package parte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.belrazo.binder.ui.chat.ChatPresenterImpl2;
import com.belrazo.binder.ui.chat.ChatView2;

import app.api.ApiClient;
import app.meet.RemoteApi;

import app.meet.ServiceTestAccounts;
import app.model.Feed;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.Robolectric;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import parcel.ParcelUtils;

/**
 * E1.1 (reading a chat's messages): the feed's member list that ChatFragment shows through
 * ChatPresenterImpl2 names who has read a message, computed by the service from when each member
 * last opened the conversation: right after posting, only the author.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedReadersTest {
    private ApiClient client;
    private String bobId;
    private String annId;

    @Before
    public void setUp() {
        client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bob@example.com", "pw-b", "Bob", "B").isSuccess());
        bobId = client.getUserId();
        ServiceTestAccounts.signOut(client);
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        annId = client.getUserId();
    }

    /** The view of ChatFragment, keeping what the presenter shows. */
    private static class Readers implements ChatView2 {
        List<RemoteApi.Member> shown;
        boolean progress;

        @Override
        public void showFeeds(List<RemoteApi.Member> feedItems) {
            shown = new ArrayList<>(feedItems);
        }

        @Override
        public void onFeedItemChanged(RemoteApi.Member feedItem) {
        }

        @Override
        public void showProgress() {
            progress = true;
        }

        @Override
        public void hideProgress() {
            progress = false;
        }
    }

    private Set<String> readersOf(String boardId, String feedId) {
        Room room = new Room();
        room.setBinderId(boardId);
        // A conversation opened by its own id (not through an access link) is keyed by that id.
        room.setSessionKey(boardId);
        Feed feed = new Feed();
        feed.setObjectId(boardId);
        feed.setId(feedId);
        ChatPresenterImpl2 presenter = new ChatPresenterImpl2();
        presenter.setBinder(room);
        Readers view = new Readers();
        presenter.attachView(view);
        presenter.loadFeedItems(feed);
        ShadowLooper.idleMainLooper();
        presenter.detachView();
        presenter.disconnect();
        assertNotNull("the presenter showed the feed's members", view.shown);
        assertTrue("progress hidden once shown", !view.progress);
        Set<String> ids = new HashSet<>();
        for (RemoteApi.Member m : view.shown) {
            ids.add(m.user.getId());
        }
        return ids;
    }

    @Test
    public void aMessageIsReadByItsAuthorAndNotYetByMembersWhoHaveNotOpenedTheChat() {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Garden");
        ApiResponse created = client.send(create, null);
        assertTrue(created.toString(), created.isSuccess());
        String boardId = created.getData().getString("id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setBinderId(boardId);
        invite.putParam("user_ids", Arrays.asList(bobId));
        assertTrue(client.send(invite, null).isSuccess());

        ApiRequest comment = new ApiRequest("CREATE_COMMENT");
        comment.setBinderId(boardId);
        comment.addParam("text", "Tulips or roses?");
        ApiResponse posted = client.send(comment, null);
        assertTrue(posted.toString(), posted.isSuccess());
        String feedId = posted.getData().getString("feed_id");

        // Bob, a member who has not opened the conversation since, is not among its readers.
        assertEquals(new HashSet<>(Arrays.asList(annId)), readersOf(boardId, feedId));
    }
}

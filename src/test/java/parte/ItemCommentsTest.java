package parte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserBinderVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.api.ApiClient;
import app.chat.CommentFragment;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.RelationServiceImpl;
import app.meet.ServiceTestAccounts;
import app.model.Feed;
import app.model.Room;
import app.protocol.ApiRequest;
import parcel.ParcelUtils;

/** E1.4: a comment typed on an item's comment screen is posted to its board and listed there. */
@RunWith(RobolectricTestRunner.class)
public class ItemCommentsTest {

    @Test
    public void typedCommentIsPostedAndListed() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ic@example.com", "pw", "Ic", "C").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Request"), null)
                .getData().getString("board_id");
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(AppContext.getInstance().getChannelManager().getBinderById(boardId));
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(vo));
        CommentFragment fragment = new CommentFragment();
        fragment.setArguments(args);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(app.config.StyleRes.Theme_D_NoActionBar);
        AppCompatActivity activity = host.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        RecyclerView list = fragment.getView().findViewById(IdRes.recycler_view);
        int shown = list.getAdapter().getItemCount();

        ((TextView) fragment.getView().findViewById(IdRes.message_input)).setText("Looks good");
        fragment.getView().findViewById(IdRes.btn_send).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(shown + 1, list.getAdapter().getItemCount());
        Room room = new Room();
        room.setBoardId(boardId);
        RelationServiceImpl feeds = new RelationServiceImpl();
        feeds.observeGroups(room, new ChatMessagesTest.Listener());
        List<Collection<Feed>> listed = new ArrayList<>();
        feeds.loadContacts(ChatMessagesTest.into(listed));
        ShadowLooper.idleMainLooper();
        List<String> texts = new ArrayList<>();
        for (Feed f : listed.get(0)) texts.add(f.getBoardComment() == null ? null : f.getBoardComment().getText());
        assertTrue(texts.toString(), texts.contains("Looks good"));
    }
}

package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.api.ApiClient;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import parcel.ParcelUtils;

/** Opening a conversation starts the chat screen with that conversation in its arguments. */
@RunWith(RobolectricTestRunner.class)
public class OpenChatTest {

    @Test
    public void openBinderStartsTheChatScreenOnThatConversation() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "oc@example.com", "pw", "Oc", "O").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Plans");
        String boardId = client.send(create, null).getData().getString("board_id");
        UserBinder binder = AppContext.getInstance().getChannelManager().getBinderById(boardId);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenChat(activity, null).openBinder(binder);

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(OpenChat.ChatActivity.class.getName(), started.getComponent().getClassName());
        Bundle args = started.getBundleExtra(ActivityNavigator.EXTRA_ARGS);
        UserBinderVO vo = ParcelUtils.unwrap(args.getParcelable(UserBinderVO.NAME));
        assertEquals(boardId, vo.toUserBinder().getBoardId());

        Intent feed = OpenChat.ChatActivity.getStartIntentWithFeed(activity, binder, 42L, "comment");
        assertEquals(42L, feed.getBundleExtra(ActivityNavigator.EXTRA_ARGS).getLong("feed_sequence"));
    }
}

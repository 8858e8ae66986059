package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.api.ApiClient;
import app.config.IdRes;
import app.meet.ServiceTestAccounts;
import app.mention.MentionsListFragment;
import app.protocol.ApiRequest;

/**
 * From the notifications screen's Mentions item, the list shows the message that mentions the
 * user (not the chat's last), the user's name in bold, under its chat's name; Dismiss all empties it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MentionsScreenTest {

    @Test
    public void mentionIsShownWithTheNameInBold() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "bo@example.com", "secret12", "Bo", "Ray");
        ServiceTestAccounts.signUp(client, "an@example.com", "secret12", "An", "Lee");
        String boId = ServiceTestAccounts.signIn(client, "bo@example.com", "secret12").getData().getString("user_id");
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signIn(client, "an@example.com", "secret12");
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Q4 plan"), null)
                .getData().getString("board_id");
        ApiRequest invite = new ApiRequest("BOARD_INVITE");
        invite.setObjectId(boardId);
        invite.addParam("user_ids", Arrays.asList(boId));
        client.send(invite, null);
        ApiRequest message = new ApiRequest("CREATE_COMMENT");
        message.setObjectId(boardId);
        message.addParam("text", "@Bo Ray can you check the slides");
        message.addParam("mentioned_user_ids", Arrays.asList(boId));
        assertTrue(client.send(message, null).isSuccess());
        // a later message is the chat's last; the list shows the one that mentions Bo
        for (int i = 0; i < 40; i++) {
            ApiRequest later = new ApiRequest("CREATE_COMMENT");
            later.setObjectId(boardId);
            later.addParam("text", i == 39 ? "and the budget" : "note " + i);
            assertTrue(client.send(later, null).isSuccess());
        }
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signIn(client, "bo@example.com", "secret12");

        // the landing's Notifications button, then the notifications screen's Mentions item
        android.app.Activity main = tests.start.LaunchApp.launch();
        main.findViewById(IdRes.main_notifications).performClick();
        com.belrazo.binder.ui.common.MXStackActivity notifications = Robolectric.buildActivity(
                com.belrazo.binder.ui.common.MXStackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // the notification reads who mentioned the user
        assertEquals("An Lee mentioned you", String.valueOf(((TextView) NotificationsListTest.rows(notifications).get(0)
                .findViewById(IdRes.tv_action_item_action)).getText()));
        assertTrue(shadowOf(notifications).clickMenuItem(IdRes.menu_item_mentions));
        android.content.Intent open = shadowOf(notifications).getNextStartedActivity();
        assertEquals(MentionsListFragment.class.getName(), open.getStringExtra(com.belrazo.binder.ui.util.ActivityNavigator.EXTRA_FRAGMENT));
        ActivityController<com.belrazo.binder.ui.common.MXStackActivity> host = Robolectric.buildActivity(
                com.belrazo.binder.ui.common.MXStackActivity.class, open);
        android.app.Activity activity = host.setup().get();
        assertEquals("Mentions", ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(IdRes.mention_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView text = list.getLayoutManager().findViewByPosition(0).findViewById(IdRes.message_text);
        assertEquals("@Bo Ray can you check the slides", text.getText().toString());
        StyleSpan[] bold = ((Spanned) text.getText()).getSpans(0, 7, StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // the two-member chat is named by its own name, not by the other member
        assertEquals("Mentioned in Q4 plan", ((TextView) list.getLayoutManager().findViewByPosition(0)
                .findViewById(IdRes.title_text)).getText().toString());
        // a tap on the mention opens its chat at that message
        list.getLayoutManager().findViewByPosition(0).performClick();
        android.content.Intent chat = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(boardId, ((com.belrazo.binder.ui.vo.UserBinderVO) parcel.ParcelUtils.unwrap(chat.getBundleExtra(com.belrazo.binder.ui.util.ActivityNavigator.EXTRA_ARGS)
                .getParcelable(com.belrazo.binder.ui.vo.UserBinderVO.NAME))).toUserBinder().getBoardId());
        // the chat opens at that message, not at its newest ("and the budget")
        ActivityController<com.belrazo.mepsdk.domain.OpenChat.ChatActivity> chatHost = Robolectric.buildActivity(
                com.belrazo.mepsdk.domain.OpenChat.ChatActivity.class, chat).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView messages = chatHost.get().findViewById(IdRes.chat2_list);
        messages.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 1080, 600);
        boolean shown = false;
        for (int i = 0; i < messages.getChildCount(); i++) {
            TextView row = messages.getChildAt(i).findViewById(IdRes.rich_text);
            shown |= row != null && "@Bo Ray can you check the slides".contentEquals(row.getText());
        }
        assertTrue(shown);
        assertEquals(null, messages.getLayoutManager().findViewByPosition(messages.getAdapter().getItemCount() - 1));
        tests.start.LaunchApp.screenshot(chatHost.get(), "d5-mention-chat.png");
        // scrolled to the end of what it loaded, the chat loads the newer messages up to its newest
        int loaded = messages.getAdapter().getItemCount();
        messages.smoothScrollToPosition(loaded - 1);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        messages.layout(0, 0, 1080, 600);
        TextView newest = messages.getLayoutManager().findViewByPosition(messages.getAdapter().getItemCount() - 1).findViewById(IdRes.rich_text);
        assertEquals("and the budget", newest.getText().toString());
        chatHost.destroy();
        // Dismiss all, confirmed, takes the mention off the list
        activity.findViewById(IdRes.dismiss_all_button).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        host.destroy();
    }

    /**
     * A long press on a mention and its menu's Dismiss take that mention off, also after a reopen;
     * one dismissed elsewhere leaves the list when it shows again.
     */
    @Test
    public void dismissOneMention() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        ServiceTestAccounts.signUp(client, "bo@example.com", "secret12", "Bo", "Ray");
        ServiceTestAccounts.signUp(client, "an@example.com", "secret12", "An", "Lee");
        String boId = ServiceTestAccounts.signIn(client, "bo@example.com", "secret12").getData().getString("user_id");
        ServiceTestAccounts.signIn(client, "an@example.com", "secret12");
        for (String name : new String[]{"Q4 plan", "Hiring"}) {
            String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", name), null).getData().getString("board_id");
            ApiRequest invite = new ApiRequest("BOARD_INVITE");
            invite.setObjectId(boardId);
            invite.addParam("user_ids", Arrays.asList(boId));
            client.send(invite, null);
            ApiRequest message = new ApiRequest("CREATE_COMMENT");
            message.setObjectId(boardId);
            message.addParam("text", "@Bo Ray see " + name);
            message.addParam("mentioned_user_ids", Arrays.asList(boId));
            assertTrue(client.send(message, null).isSuccess());
        }
        ServiceTestAccounts.signIn(client, "bo@example.com", "secret12");
        android.app.Activity main = tests.start.LaunchApp.launch();
        main.findViewById(IdRes.main_notifications).performClick();
        com.belrazo.binder.ui.common.MXStackActivity notifications = Robolectric.buildActivity(
                com.belrazo.binder.ui.common.MXStackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(notifications).clickMenuItem(IdRes.menu_item_mentions));
        android.content.Intent open = shadowOf(notifications).getNextStartedActivity();
        ActivityController<com.belrazo.binder.ui.common.MXStackActivity> host = Robolectric.buildActivity(
                com.belrazo.binder.ui.common.MXStackActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView list = host.get().findViewById(IdRes.mention_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        list.layout(0, 0, 1000, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Mentioned in Q4 plan", ((TextView) list.getLayoutManager().findViewByPosition(0)
                .findViewById(IdRes.title_text)).getText().toString());
        tests.start.LaunchApp.screenshot(host.get(), "d5-dismiss-one.png");
        host.pause().stop().destroy();
        ActivityController<com.belrazo.binder.ui.common.MXStackActivity> again = Robolectric.buildActivity(
                com.belrazo.binder.ui.common.MXStackActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView shown = again.get().findViewById(IdRes.mention_list);
        assertEquals(1, shown.getAdapter().getItemCount());
        // the last one dismissed elsewhere meanwhile is gone when the list shows again
        again.pause().stop();
        assertTrue(client.send(new ApiRequest("USER_REMOVE_MENTIONMES"), null).isSuccess());
        again.start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shown.getAdapter().getItemCount());
    }
}

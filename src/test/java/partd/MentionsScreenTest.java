package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

/** D5 screen: the mentions list shows the message that mentions the user, the user's name in bold. */
@RunWith(RobolectricTestRunner.class)
public class MentionsScreenTest {

    @Test
    public void mentionIsShownWithTheNameInBold() {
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
        ServiceTestAccounts.signOut(client);
        ServiceTestAccounts.signIn(client, "bo@example.com", "secret12");

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(app.config.StyleRes.Theme_D_NoActionBar);
        AppCompatActivity activity = host.setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MentionsListFragment()).commitNow();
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
        host.destroy();
    }
}

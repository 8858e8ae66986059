package tests.flows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.action.ChatMessageAdapter;
import app.action.FeedAdapter;
import app.config.IdRes;
import app.model.Feed;
import com.belrazo.binder.ui.widget.BaseViewHolder;

/**
 * The rules the flow details screen rests on: its feed list keeps only the feeds it can show,
 * behind the action's header row, without listing a feed twice; its message bar sends typed text
 * once and never blank text.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowFeedRulesTest {

    private static Feed feed(String id, int type) {
        Feed feed = new Feed(true);
        feed.setItemId(id);
        feed.setType(type);
        return feed;
    }

    private static FeedAdapter adapterWithHeader() {
        FeedAdapter adapter = new FeedAdapter((type, item, holder, tag) -> { });
        View header = new View(RuntimeEnvironment.getApplication());
        adapter.setHeaderHolder(new BaseViewHolder(header, false) {
            @Override
            public void bind(int pos) {
            }
        });
        return adapter;
    }

    @Test
    public void feedListKeepsShowableFeedsBehindTheHeader() {
        FeedAdapter adapter = adapterWithHeader();
        adapter.updateFeeds(Arrays.asList(feed("a", 102), feed("b", 9999), feed("c", 604)));

        assertEquals(3, adapter.getItemCount());
        assertNull("position 0 is the action's header", adapter.getFeedItem(0));
        assertEquals("a", adapter.getFeedItem(1).getFeed().getId());
        assertEquals("c", adapter.getFeedItem(2).getFeed().getId());
        assertEquals(2, adapter.indexOf(adapter.getFeedItem(2)));

        adapter.addFeed(feed("c", 604));
        assertEquals("a feed already listed is not added again", 3, adapter.getItemCount());
        adapter.addFeed(feed("d", 102));
        assertEquals(4, adapter.getItemCount());
    }

    @Test
    public void messageBarSendsTypedTextOnceAndNeverBlank() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        EditText input = new EditText(context);
        input.setId(IdRes.message_input);
        Button send = new Button(context);
        send.setId(IdRes.btn_send_message);
        root.addView(input);
        root.addView(send);
        List<String> sent = new ArrayList<>();
        ChatMessageAdapter bar = ChatMessageAdapter.builder().attach(null, root).setListener(new ChatMessageAdapter.Listener() {
            @Override
            public void sendTextMessage(String text) {
                sent.add(text);
            }

            @Override
            public void sendAudioMessage(String filePath, long duration) {
            }

            @Override
            public void onVoiceRecordStart() {
            }

            @Override
            public void onVoiceRecordCancel() {
            }

            @Override
            public void onVoiceRecordStop() {
            }

            @Override
            public boolean checkRecordPermission() {
                return true;
            }

            @Override
            public void onCheckAndSend(View view) {
            }
        });

        input.setText("   \n ");
        send.performClick();
        assertEquals(0, sent.size());

        input.setText("Boxes are in the hall");
        send.performClick();
        assertEquals(Arrays.asList("Boxes are in the hall"), sent);
        assertEquals("", input.getText().toString());
        send.performClick();
        assertEquals("an emptied box sends nothing more", 1, sent.size());
    }
}

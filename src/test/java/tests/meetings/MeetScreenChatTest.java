package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.config.IdRes;
import app.meet.RelationService;
import app.meet.RelationServiceImpl;
import app.meet.ResultCallback;
import app.model.Feed;
import app.model.Room;
import chat.PageViewBaseFragment;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetFragment;

/**
 * Chat: Ann starts her meet from the Meetings tab; on the live meet screen she writes in its
 * chat panel and sends; the message is in the meet's conversation, and the panel lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetScreenChatTest {

    @After
    public void forget() {
        LiveMeetManager.getInstance().cleanup();
    }

    @Test
    public void aMessageSentInTheMeetChatIsInTheMeetConversation() throws Exception {
        LiveMeetActivity meet = CoBrowseTest.startFromTab("Design review");
        assertTrue(LiveMeetManager.isMeetInProgress());
        MeetFragment screen = (MeetFragment) meet.getSupportFragmentManager().findFragmentByTag("meet");
        PageViewBaseFragment chat = (PageViewBaseFragment) screen.getChildFragmentManager().findFragmentById(IdRes.chat_container);
        LinearLayout bar = (LinearLayout) ((LinearLayout) chat.getView()).getChildAt(1);
        assertEquals("Write a message", String.valueOf(((EditText) bar.getChildAt(0)).getHint()));
        assertEquals("Send", ((Button) bar.getChildAt(1)).getText().toString());
        ((EditText) bar.getChildAt(0)).setText("Slides are in the folder");
        ((Button) bar.getChildAt(1)).performClick();
        ShadowLooper.idleMainLooper();

        List<String> texts = new ArrayList<>();
        RelationServiceImpl feeds = new RelationServiceImpl();
        feeds.observeGroups(new Room(LiveMeetManager.getInstance().getBinderId()), new RelationService.EmptyRelationListener() {
            public void onContactsAdded(List<Feed> f) { }
            public void onContactsUpdated(List<Feed> f) { }
            public void onContactsRemoved(List<Feed> f) { }
        });
        feeds.loadContacts(new ResultCallback<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> result) {
                for (Feed f : result) if (f.getBoardComment() != null) texts.add(f.getBoardComment().getText());
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(texts.toString(), texts.contains("Slides are in the folder"));
        assertEquals("", ((EditText) bar.getChildAt(0)).getText().toString());
        // The panel lists the conversation's messages, this one among them.
        android.widget.ScrollView list = (android.widget.ScrollView) ((LinearLayout) chat.getView()).getChildAt(0);
        assertEquals("Slides are in the folder", ((android.widget.TextView) list.getChildAt(0)).getText().toString());
    }
}

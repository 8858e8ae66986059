package parte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.api.ApiClient;
import app.config.IdRes;
import app.config.LayoutRes;
import app.core.AppContext;
import app.meet.RelationServiceImpl;
import app.meet.ServiceTestAccounts;
import app.model.Comment;
import app.model.Feed;
import app.model.Room;
import app.protocol.ApiRequest;
import chat.VoiceMessageHolder;

/** E1.3: a voice message's row shows its length; play fetches the clip and plays it to the end. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    @Test
    public void voiceMessageIsPlayedFromItsRow() throws IOException {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "vo@example.com", "pw", "Vo", "V").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Voice"), null)
                .getData().getString("board_id");
        File clip = File.createTempFile("clip", ".m4a");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        Room room = new Room();
        room.setBoardId(boardId);
        RelationServiceImpl feeds = new RelationServiceImpl();
        feeds.observeGroups(room, new ChatMessagesTest.Listener());
        List<Void> sent = new ArrayList<>();
        feeds.sendVoiceMessage(null, clip.getAbsolutePath(), 3000, null, ChatMessagesTest.into(sent));
        List<Collection<Feed>> listed = new ArrayList<>();
        feeds.loadContacts(ChatMessagesTest.into(listed));
        ShadowLooper.idleMainLooper();
        Comment voice = null;
        for (Feed f : listed.get(0)) if (f.getBoardComment() != null && f.getBoardComment().hasMedia()) voice = f.getBoardComment();

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View row = LayoutInflater.from(activity).inflate(LayoutRes.e_voice_message_item, null);
        VoiceMessageHolder holder = new VoiceMessageHolder(activity, row, null, null, null, null);
        holder.bind(voice);
        holder.updateContent(1);
        TextView time = row.findViewById(IdRes.audio_time);
        assertEquals(View.VISIBLE, row.findViewById(IdRes.audio_layout).getVisibility());
        assertEquals("0:03", time.getText().toString());

        row.findViewById(IdRes.audio_play_button).performClick();
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue("playing", AppContext.getPlayer().isPlaybackActive());
        assertEquals("0:02", time.getText().toString());

        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse("played to the end", AppContext.getPlayer().isPlaybackActive());
        assertEquals("0:03", time.getText().toString());
    }
}

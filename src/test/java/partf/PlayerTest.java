package partf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.config.IdRes;
import events.PlayerEvent;

/** F7: a media file opened from the app plays in the player screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void videoOpensInThePlayerWithItsItem() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Uri video = Uri.parse("https://media.example.com/site-visit.mp4");
        assertTrue(ActivityNavigator.playVideo(host, video));
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        PlayerView view = controller.get().findViewById(IdRes.player_view);
        Player player = view.getPlayer();
        assertNotNull(player);
        assertEquals(1, player.getMediaItemCount());
        assertEquals(video, player.getMediaItemAt(0).localConfiguration.uri);

        // the app asks the player to close (event 505, argument 0)
        EventBus.getDefault().post(PlayerEvent.create(0L, 505, 0, 0));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void listIntentStopsAtTheFirstMissingIndex() {
        Intent intent = new Intent("com.talmelor.belrazo.player.action.VIEW_LIST");
        intent.putExtra("uri_0", "file:///a.mp4");
        intent.putExtra("title_0", "First");
        intent.putExtra("uri_1", "file:///b.mp3");
        intent.putExtra("mime_type_1", "audio/mpeg");
        intent.putExtra("uri_3", "file:///d.mp4");
        List<MediaItem> items = PlayerActivity.parseIntentItems(intent);
        assertEquals(2, items.size());
        assertEquals("First", String.valueOf(items.get(0).mediaMetadata.title));
        assertEquals("audio/mpeg", items.get(1).localConfiguration.mimeType);
    }
}

package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.binder.ui.pageview.PageViewFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import tests.home.TimelineTabTest;

import app.config.IdRes;

/** A media file of a chat plays in the player screen. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PlayerTest {

    /** From the launcher: a file of that name and content in a chat's files opens its page, and a tap on it opens the player. */
    static PlayerActivity play(String name, byte[] content) throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "pl@example.com", "pw", "Pl", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Site");
        File clip = File.createTempFile("visit", name);
        Files.write(clip.toPath(), content);
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(board);
        upload.addParam("name", name);
        upload.addParam("path", android.net.Uri.fromFile(clip).toString());
        assertTrue(client.send(upload, null).isSuccess());

        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Site"), 0);
        ViewGroup page = (ViewGroup) ((ViewGroup) PageScreen.pager(pages.getView()).getChildAt(0));
        page.getChildAt(0).performClick();
        Intent started = Shadows.shadowOf(pages.requireActivity()).getNextStartedActivity();
        if (started == null) started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());

        assertEquals(android.net.Uri.fromFile(clip), started.getData());
        return open(started);
    }

    /** The player on that intent; a local file asks for the media read permission first, and the person allows it. */
    static PlayerActivity open(Intent intent) {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().visible().get();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(player).getLastRequestedPermission();
        Shadows.shadowOf(player.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        player.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        return player;
    }

    /** From the launcher: a video in a chat's files opens its page, and a tap on it plays it. */
    @Test
    public void videoOfAChatPlaysFromItsPage() throws Exception {
        PlayerActivity player = play("site-visit.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Intent started = player.getIntent();
        Player playing = ((PlayerView) player.findViewById(IdRes.player_view)).getPlayer();
        assertNotNull(playing);
        assertEquals(started.getData(), playing.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(playing.getPlayWhenReady());

        // the controls hide while it plays; a tap on the video shows them
        PlayerView view = player.findViewById(IdRes.player_view);
        assertTrue(!view.isControllerFullyVisible());
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            player.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 3f, 0));
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        tests.start.LaunchApp.screenshot(player, "f7-player.png");
        assertTrue(view.isControllerFullyVisible());
    }

    /** A short sound plays to its end, and the player stays open there. */
    @Test
    public void soundPlaysToItsEnd() throws Exception {
        PlayerActivity player = play("note.wav", silence());
        playToEnd(player);
        assertTrue(!player.isFinishing());
        tests.start.LaunchApp.screenshot(player, "f7-sound-ended.png");
    }

    /** A sound opened by a plain view intent, with only its file and no extras, plays to its end and stays open. */
    @Test
    public void soundOfAPlainViewIntentPlaysToItsEnd() throws Exception {
        File clip = File.createTempFile("bell", ".wav");
        Files.write(clip.toPath(), silence());
        PlayerActivity player = open(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(clip))
                .setClass(RuntimeEnvironment.getApplication(), PlayerActivity.class));
        playToEnd(player);
        assertTrue(!player.isFinishing());
    }

    /** 0.2 s of 8 kHz 16-bit mono silence as a wave file. */
    private static byte[] silence() {
        int samples = 1600;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        return wav.array();
    }

    private static void playToEnd(PlayerActivity player) throws InterruptedException {
        Player playing = ((PlayerView) player.findViewById(IdRes.player_view)).getPlayer();
        for (int i = 0; i < 200 && playing.getPlaybackState() != Player.STATE_ENDED; i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(Player.STATE_ENDED, playing.getPlaybackState());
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

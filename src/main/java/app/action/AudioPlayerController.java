package app.action;

import android.media.MediaPlayer;
import android.text.TextUtils;

import app.model.BinderEntity;
import app.model.Comment;
import app.model.Feed;
import app.pdfform.ChatFeedItem;
import app.util.ChatCodeUtil;

import com.belrazo.util.Log;

/**
 * Plays the voice clip of a feed item: fetches the clip of the item's comment to a local file,
 * plays it, and tells the listener when the item's state changes and when it has finished.
 */
public class AudioPlayerController {
    private static final String TAG = "AudioPlayerController";

    /** Hears playback of an item: started or stopped (to redraw its row) and finished. */
    public interface PlaybackListener {
        void onItemUpdated(ChatFeedItem item);

        void onPlaybackCompleted(ChatFeedItem item);
    }

    /** The item playing in any controller, so rows can show it as playing. */
    private static ChatFeedItem playingItem;

    private final PlaybackListener listener;
    private MediaPlayer player;
    private ChatFeedItem current;

    public AudioPlayerController(PlaybackListener listener) {
        this.listener = listener;
    }

    /** Whether this row's item is the one playing. */
    public static boolean isPlayingItem(ChatFeedItem item) {
        return item != null && item == playingItem;
    }

    /** Whether the feed's clip is the one playing. */
    public boolean isPlaying(Feed feed) {
        return current != null && feed != null && current.getFeed() != null
                && TextUtils.equals(current.getFeed().getId(), feed.getId());
    }

    /** Plays the item's clip, stopping any clip playing; the same item again stops it. */
    public void play(final ChatFeedItem item) {
        if (item == null) {
            return;
        }
        boolean same = current == item;
        stop();
        if (same) {
            return;
        }
        Comment comment = ChatCodeUtil.getComment(item.getFeed());
        if (comment == null) {
            Log.w(TAG, "play: no clip in feed {}", item.getFeed());
            return;
        }
        current = item;
        playingItem = item;
        notifyUpdated(item);
        comment.setDownloadCallback(new BinderEntity.DownloadCallback() {
            @Override
            public void onCompleted(String id, String path) {
                if (current == item) {
                    start(item, path);
                }
            }

            @Override
            public void onFailed(String id, int code, String message) {
                Log.w(TAG, "play: clip not fetched ({}: {})", code, message);
                if (current == item) {
                    finish(item);
                }
            }
        });
    }

    private void start(final ChatFeedItem item, String path) {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(mp -> finish(item));
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "start: can't play {}: {}", path, e.getMessage());
            finish(item);
        }
    }

    private void finish(ChatFeedItem item) {
        releasePlayer();
        current = null;
        if (playingItem == item) {
            playingItem = null;
        }
        notifyUpdated(item);
        if (listener != null) {
            listener.onPlaybackCompleted(item);
        }
    }

    /** Stops the clip playing, if any. */
    public void stop() {
        ChatFeedItem item = current;
        releasePlayer();
        current = null;
        if (item != null) {
            if (playingItem == item) {
                playingItem = null;
            }
            notifyUpdated(item);
        }
    }

    public void release() {
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // not started yet
            }
            player.release();
            player = null;
        }
    }

    private void notifyUpdated(ChatFeedItem item) {
        if (listener != null) {
            listener.onItemUpdated(item);
        }
    }
}

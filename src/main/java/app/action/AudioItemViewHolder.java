package app.action;

import android.view.View;
import android.widget.TextView;

import app.config.IdRes;
import app.model.Comment;
import app.pdfform.ChatFeedItem;
import app.util.ChatCodeUtil;

import java.util.Locale;

/**
 * The voice-clip part of a feed row: its play button (tagged with the row's item, shown selected
 * while that item plays) and the clip's length.
 */
public class AudioItemViewHolder {
    public final View playButton;
    private final TextView durationText;

    public AudioItemViewHolder(View itemView) {
        playButton = itemView == null ? null : itemView.findViewById(IdRes.play_button);
        durationText = itemView == null ? null : (TextView) itemView.findViewById(IdRes.audio_duration);
    }

    /** Shows the item's clip, if it has one. */
    public void bind(ChatFeedItem item) {
        Comment comment = item == null ? null : ChatCodeUtil.getComment(item.getFeed());
        boolean hasClip = comment != null && comment.hasMedia();
        if (playButton != null) {
            playButton.setVisibility(hasClip ? View.VISIBLE : View.GONE);
            playButton.setTag(item);
        }
        if (durationText != null) {
            durationText.setVisibility(hasClip ? View.VISIBLE : View.GONE);
            if (hasClip) {
                long seconds = comment.getMediaDuration() / 1000;
                durationText.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            }
        }
        update(item);
    }

    /** Shows whether the item is playing. */
    public void update(ChatFeedItem item) {
        if (playButton != null) {
            playButton.setSelected(AudioPlayerController.isPlayingItem(item));
        }
    }
}

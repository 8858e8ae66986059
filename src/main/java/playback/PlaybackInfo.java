package playback;

import java.util.Objects;

import app.model.Comment;
import pdfform.PlaybackState;

/**
 * The playback of one voice message: its clip (the comment's media), the clip's length, and where
 * playing it has got to (progress in percent, position as the time left in ms).
 */
public class PlaybackInfo {
    private final Comment comment;
    private final long duration;
    private PlaybackState state = PlaybackState.NORMAL;
    private int progress;
    private float position;

    private PlaybackInfo(Comment comment) {
        this.comment = comment;
        this.duration = comment.getMediaDuration();
    }

    /** The playback of the comment's clip, or null for no comment. */
    public static PlaybackInfo forComment(Comment comment) {
        return comment == null ? null : new PlaybackInfo(comment);
    }

    /** The clip's message: downloading it (setDownloadCallback) gives the local file to play. */
    public Comment getItem() {
        return comment;
    }

    public long getDuration() {
        return duration;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    /** The playback of the same message. */
    @Override
    public boolean equals(Object o) {
        return o instanceof PlaybackInfo && Objects.equals(comment, ((PlaybackInfo) o).comment);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(comment);
    }
}

/*
 * Renders a chat comment either as a voice-message row with a play button, time label and progress
 * bar, or as rich text with an optional link preview card, choosing by comment.hasMedia() in
 * updateContent. Tapping play calls toggleDownload, which records the tapped audio in
 * downloadingAudio and registers an item download callback; once a file path arrives, that
 * callback binds this holder as listener on the shared Downloader and starts it. Downloader and
 * item callbacks then move the PlaybackState held in playbackInfo through setPlayState, which
 * redraws the row via updatePlaybackUi. bind must run before any state change because it creates
 * playbackInfo. The Downloader singleton and the player's playback-active flag are shared with
 * every other holder.
 */
package chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;

import core.CoBrowseTabListener;
import color.ColorUtils2;
import app.config.ColorRes;
import app.config.ColorRes2;
import app.config.DrawableRes;
import app.config.ResourceIds;
import app.core.AppContext;
import app.dateformat.DateFormatUtils;
import download.Downloader;
import app.model.Comment;
import app.model.Item;
import pdfform.PlaybackState;
import playback.PlaybackInfo;
import richtext.LinkInfo;
import app.util.DeviceUtils;
import app.util.ImageLoader;
import util.MessageTextFormatter;
import app.util.UrlPreview;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Message holder of voice message
 */
public class VoiceMessageHolder extends CoBrowseTabListener<Comment> implements Downloader.Listener {

    private static final String TAG = VoiceMessageHolder.class.getSimpleName();

    private FlexibleRichTextView contentView;
    /**
     * Assigned only in toggleDownload, so cancelPlayback does nothing until the play button has
     * been tapped at least once.
     */
    private Downloader downloader;

    public ConstraintLayout statusContainer;
    public ConstraintLayout fileInfoContainer;
    public ConstraintLayout linkContainer;

    private AppCompatTextView statusText;
    private AppCompatTextView fileNameText;
    private AppCompatTextView fileSizeText;
    private ImageView thumbnail;
    private ImageView fileIcon;
    private ImageView errorIcon;
    private ProgressBar loadingSpinner;
    private LinearLayout audioLayout;
    private ImageView playButton;
    private ProgressBar downloadProgress;
    private ProgressBar playbackProgress;
    private TextView timeText;
    /**
     * Rebuilt on every bind and read by updatePlaybackUi as the source of state, duration,
     * progress and position.
     */
    private PlaybackInfo playbackInfo;
    private ContentClickListener contentClickListener;
    private ItemClickListener itemClickListener;
    /**
     * The audio this holder asked to play; while non-null, it also permits updatePlaybackUi to
     * clear the global playback-active flag.
     */
    private PlaybackInfo downloadingAudio;

    /**
     * Zero means updateContent leaves the view's own line limit untouched; likewise a null
     * ellipsize is skipped.
     */
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;

    public interface ContentClickListener {
        void onContentClick(View v);
    }

    public interface ItemClickListener {
        void onItemClick(View v);

    }

    public VoiceMessageHolder(Context context, View itemView, Callback callback, ContentClickListener contentClickListener, ItemClickListener itemClickListener, View.OnClickListener statusClickListener) {
        this(context, itemView, callback, contentClickListener, itemClickListener, statusClickListener, false);
    }

    public VoiceMessageHolder(Context context, View itemView, Callback callback, ContentClickListener contentClickListener, ItemClickListener itemClickListener, View.OnClickListener statusClickListener, boolean viewMode) {
        // The parent receives viewMode and its negation as two separate flags.
        super(context, itemView, callback, viewMode, !viewMode);
        contentView = itemView.findViewById(ResourceIds.chat_text);
        contentView.setImgClickable(true);
        contentView.setTextColor(ColorUtils2.resolveColor(contentView, ColorRes.text_primary));
        // Content width and max width are both the screen width minus 32dp; for example, a
        // 1080-pixel screen where 32dp converts to 96 pixels gives 984.
        contentView.setContentWidth((int) ActivityNavigator.getDisplayMetrics(hostContext).width - ActivityNavigator.dpToPx(context, 32.0F));
        contentView.setMaxWidth((int) ActivityNavigator.getDisplayMetrics(hostContext).width - ActivityNavigator.dpToPx(context, 32.0F));
        contentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onItemClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v);
                }
            }

            @Override
            public void onContentClick(View v) {
                if (VoiceMessageHolder.this.contentClickListener != null) {
                    VoiceMessageHolder.this.contentClickListener.onContentClick(v);
                }
            }

            @Override
            public void onLinkClick(LinkInfo linkInfo) {

            }

            @Override
            public void onImageClick(ImageView iv) {
                ActivityNavigator.showImage(hostContext, iv);
            }

            @Override
            public boolean onViewLongClick(View v) {
                // Long presses inside the rich text are forwarded to the row, so the row's own
                // long-click handling runs instead of the text view's.
                itemView.performLongClick();
                return true;
            }
        });
        contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemView.performLongClick();
                return true;
            }
        });

        linkContainer = itemView.findViewById(ResourceIds.link_preview);
        statusContainer = itemView.findViewById(ResourceIds.link_preview_status);
        fileInfoContainer = itemView.findViewById(ResourceIds.link_preview_info);
        statusText = itemView.findViewById(ResourceIds.link_preview_status_text);
        fileNameText = itemView.findViewById(ResourceIds.link_preview_title);
        fileSizeText = itemView.findViewById(ResourceIds.link_preview_subtitle);
        thumbnail = itemView.findViewById(ResourceIds.link_preview_image);
        fileIcon = itemView.findViewById(ResourceIds.link_preview_icon);
        errorIcon = itemView.findViewById(ResourceIds.link_preview_error);
        loadingSpinner = itemView.findViewById(ResourceIds.link_preview_loading);

        audioLayout = itemView.findViewById(ResourceIds.audio_layout);
        playButton = itemView.findViewById(ResourceIds.audio_play_button);
        downloadProgress = itemView.findViewById(ResourceIds.audio_download_progress);
        playbackProgress = itemView.findViewById(ResourceIds.audio_play_progress);
        timeText = itemView.findViewById(ResourceIds.audio_time);

        this.contentClickListener = contentClickListener;
        this.itemClickListener = itemClickListener;
    }

    /**
     * True only when this holder tracks this exact audio and the shared downloader reports itself
     * active; an active download started by another holder does not count.
     */
    private boolean isDownloadingMessage(PlaybackInfo playbackInfo) {
        return downloadingAudio != null && downloadingAudio.equals(playbackInfo)
                && Downloader.getInstance(AppContext.getContext()).isActive();
    }

    /**
     * Checks the process-wide downloader, whichever holder started it.
     */
    private boolean isDownloading() {
        return Downloader.getInstance(AppContext.getContext()).isActive();
    }

    /**
     * The state is reset before downloadingAudio is nulled so that updatePlaybackUi still sees
     * tracked audio and clears the global playing flag.
     */
    private void cancelDownload() {
        if (downloadingAudio != null) {
            setPlayState(PlaybackState.NORMAL);
            downloadingAudio = null;
        }
    }

    private void toggleDownload(View view, PlaybackInfo playbackInfo) {
        if (playbackInfo == null) {
            return;
        }

        downloader = Downloader.getInstance(AppContext.getContext());

        // A second tap on the audio already being fetched or played acts as a stop.
        if (isDownloadingMessage(playbackInfo)) {
            //stop downloader
            if (downloader != null) {
                downloader.stop();
            }
            //cancel download
            setPlayState(PlaybackState.NORMAL);
            downloadingAudio = null;
        } else {

            // Only one download runs at a time; cancelDownload resets this holder's own tracked
            // audio, not the UI of the holder that started the other download.
            if (isDownloading()) {
                //stop other download
                if (downloader != null) {
                    downloader.stop();
                }
                //cancel other download
                cancelDownload();
            }

            downloadingAudio = playbackInfo;
            // Only the callback is installed here; playback itself begins in onDownloaded, once a
            // local path is known.
            downloadingAudio.getItem().setDownloadCallback(new Item.DownloadCallback() {
                @Override
                public void onDownloaded(String dlid, String path) {
                    if (downloader != null) {
                        // The listener is bound just before start, so onProgress and onComplete
                        // reach the holder that owns the finished file.
                        downloader.setListener(VoiceMessageHolder.this);//bind listener
                        downloader.start(path);
                    }
                }

                @Override
                public void onDownloadProgress(String dlid, long current, long total) {
                    setPlayState(PlaybackState.DOWNLOAD);
                }

                @Override
                public void onDownloadError(String dlid, int errorCode, String errorMsg) {
                    // A failed fetch returns the row to NORMAL and drops the tracked audio.
                    cancelDownload();
                }
            });
        }
    }

    private void bindStatus() {
        int state = UrlPreview.getPreviewState(comment);
        // no preview to show
        if (state == 4) {
            linkContainer.setVisibility(View.GONE);
        } else {
            UrlPreview.LinkPreview preview = UrlPreview.parseCachedPreview(comment);
            // Hidden first, so a preview that fails to parse leaves the card hidden even though
            // the state is not 4.
            linkContainer.setVisibility(View.GONE);
            if (preview != null) {
                linkContainer.setVisibility(View.VISIBLE);
                linkContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ActivityNavigator.openUrl(AppContext.getContext(), new URL(preview.getUrl()));
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // preview still loading
                if (state == 1) {
                    statusContainer.setVisibility(View.VISIBLE);
                    fileInfoContainer.setVisibility(View.GONE);
                    loadingSpinner.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.GONE);
                    statusText.setText(UrlPreview.extractHost(preview.getUrl()));
                    statusText.setTextColor(ColorUtils2.resolveColor(statusText, ColorRes.text_secondary));
                    //retry 10s later
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Re-reads the preview state from whatever comment the holder holds
                            // after 10 seconds; every pass still in the loading state schedules
                            // another run, so the card polls every 10 seconds until the state
                            // changes.
                            bindStatus();
                        }
                    }, 10000L);
                // preview failed
                } else if (state == 2) {
                    statusContainer.setVisibility(View.VISIBLE);
                    fileInfoContainer.setVisibility(View.GONE);
                    errorIcon.setVisibility(View.VISIBLE);
                    loadingSpinner.setVisibility(View.GONE);
                    statusText.setText(UrlPreview.extractHost(preview.getUrl()));
                    statusText.setTextColor(ColorUtils2.resolveColor(statusText, ColorRes.text_primary));
                } else {
                    statusContainer.setVisibility(View.GONE);
                    fileInfoContainer.setVisibility(View.VISIBLE);
                    if (fileNameText != null) {
                        fileNameText.setText(preview.getTitle());
                    }

                    if (fileSizeText != null) {
                        fileSizeText.setText(preview.getSubtitle());
                    }
                    // A null or empty image URL shows the default link icon in place of a
                    // thumbnail.
                    if (TextUtils.isEmpty(preview.getImage())) {
                        thumbnail.setVisibility(View.GONE);
                        fileIcon.setVisibility(View.VISIBLE);
                        fileIcon.setImageResource(DrawableRes.ic_link_preview_default);
                    } else {
                        thumbnail.setVisibility(View.VISIBLE);
                        fileIcon.setVisibility(View.GONE);
                        ImageLoader.load(preview.getImage(), thumbnail,
                                AppContext.getDrawable(DrawableRes.ic_link_preview_default));
                    }
                }

                // Applies only in dark theme on API 29 or newer, and the container background must
                // be a GradientDrawable for the cast to hold. All three text colours become white,
                // overriding the state-specific colour set above.
                if (AndroidUtils.isDarkTheme(hostContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    GradientDrawable drawable = (GradientDrawable) linkContainer.getBackground();
                    drawable.setColor(AppContext.getColor(ColorRes2.link_preview_bg_dark));
                    linkContainer.setBackground(drawable);

                    fileNameText.setTextColor(Color.WHITE);
                    fileSizeText.setTextColor(Color.WHITE);
                    statusText.setTextColor(Color.WHITE);
                    fileIcon.setColorFilter(AppContext.getColor(ColorRes2.link_preview_icon_dark));
                    errorIcon.setColorFilter(AppContext.getColor(ColorRes2.link_preview_icon_dark));
                }
            }
        }
    }

    /**
     * Relies on bind having created playbackInfo; every state change goes through here, so the UI
     * always redraws with it.
     */
    private void setPlayState(PlaybackState playbackState) {
        playbackInfo.setState(playbackState);
        updatePlaybackUi();
    }

    @Override
    public void bind(Comment comment) {
        super.bind(comment);
        // Built from the holder's comment field, which is read after super.bind has run.
        playbackInfo = PlaybackInfo.forComment(this.comment);
    }

    @Override
    public void onReset() {
        // Returns the row to its idle look, with full duration and an empty progress bar.
        setPlayState(PlaybackState.NORMAL);
    }

    @Override
    public void onItemClick(View v, int position) {
    }

    /**
     * Acts whenever the shared downloader is active, even if another holder started it, pausing it
     * before stopping.
     */
    public void cancelPlayback() {
        if (downloader != null && downloader.isActive()) {
            //stop downloader
            downloader.pause();
            downloader.stop();
            //cancel download
            setPlayState(PlaybackState.NORMAL);
            downloadingAudio = null;
        }
    }

    public void updatePlaybackUi() {
        // Without playbackInfo, the row shows a zero duration in the NORMAL layout.
        long duration = 0;
        PlaybackState state = null;

        if (playbackInfo != null) {
            duration = playbackInfo.getDuration();
            state = playbackInfo.getState();
        }

        if (downloadProgress != null) {
            // Hidden up front so that only the DOWNLOAD branch shows the download spinner.
            downloadProgress.setVisibility(View.GONE);
        }

        if (state == null) {
            state = PlaybackState.NORMAL;
        }

        if (state == PlaybackState.NORMAL) {
            playButton.setImageResource(DrawableRes.ic_audio_play);

            String timeMsg = DateFormatUtils.formatGmt(duration, "m:ss");
            timeText.setText(timeMsg);

            ViewGroup.LayoutParams params = playbackProgress.getLayoutParams();
            // The bar's width scales with the clip's duration, so longer messages get a wider bar.
            params.width = DeviceUtils.getProgressWidth(duration);
            playbackProgress.setLayoutParams(params);

            playbackProgress.setProgress(0);
        } else if (state == PlaybackState.DOWNLOAD) {
            playButton.setImageResource(DrawableRes.ic_audio_play);

            if (downloadProgress != null) {
                downloadProgress.setVisibility(View.VISIBLE);
            }

            String timeMsg = DateFormatUtils.formatGmt(duration, "m:ss");
            timeText.setText(timeMsg);
            playbackProgress.setProgress(0);
        } else if (state == PlaybackState.PLAYING) {
            playButton.setImageResource(DrawableRes.ic_audio_pause);
            // Progress is a 0–100 value that onProgress computes.
            playbackProgress.setProgress(playbackInfo.getProgress());

            // onProgress stores the remaining time as the position, so during playback the label
            // counts down rather than up.
            String timeMsg = DateFormatUtils.formatGmt((long) playbackInfo.getPosition(), "m:ss");
            timeText.setText(timeMsg);
        } else {
            // Any other state clears the button icon and shows a literal "0".
            playButton.setImageResource(0);
            timeText.setText("0");
            playbackProgress.setProgress(0);
            if (downloadProgress != null) {
                downloadProgress.setVisibility(View.GONE);
            }
        }

        // This is a global player flag. It is cleared only by a holder that is tracking audio and
        // is in a non-playing state.
        if (state == PlaybackState.PLAYING) {
            // Playing sets the global flag. It is cleared only when this holder tracks audio and
            // is not playing; that is why callers reset the state before nulling downloadingAudio.
            AppContext.getPlayer().setPlaybackActive(true);
        } else if (downloadingAudio != null) {
            AppContext.getPlayer().setPlaybackActive(false);
        }
    }

    /**
     * Each tick forces PLAYING, then updates the tracked audio and redraws. With total 10000 and
     * current 2500, progress becomes 25 and position 7500. With current 9700, 300 remains, which
     * is under 400, so progress snaps to 100 and position to 0.
     */
    @Override
    public void onProgress(float total, float current) {
        setPlayState(PlaybackState.PLAYING);

        if(downloadingAudio != null) {
            if(total - current <400) {
                // when play done, sometimes current can not reach total
                downloadingAudio.setProgress((int) (100 * total / total));
                downloadingAudio.setPosition(total - total);
            } else {
                downloadingAudio.setProgress((int) (current * 100 / total));
                downloadingAudio.setPosition(total - current);
            }

            updatePlaybackUi();
        }

    }

    @Override
    public void onComplete() {
        // The state is reset before downloadingAudio is cleared, so the redraw still clears the
        // global playing flag.
        setPlayState(PlaybackState.NORMAL);

        downloadingAudio = null;
    }

    @Override
    public void updateContent(int position) {
        // In selection mode the row at position 0 is left exactly as it is.
        if (selectionMode && position == 0) {
            return;
        }

        super.updateContent(position);

        if (comment == null) {
            return;
        }

        emptyView.setVisibility(View.GONE);

        // Media comments show only the audio row; the play button is rebound on each update so it
        // acts on the current playbackInfo.
        if (comment.hasMedia()) {
            audioLayout.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            updatePlaybackUi();
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDownload(v, playbackInfo);
                }
            });
        } else {
            contentView.setVisibility(View.VISIBLE);
            if (maxLines != 0) {
                contentView.setMaxLines(maxLines);
            }

            if (ellipsize != null) {
                contentView.setEllipsize(ellipsize);
            }

            String content = MessageTextFormatter.format(comment);
            if (comment.isModified()) {
                // A fixed marker string is appended for modified comments before the text reaches
                // the rich text view.
                content += "~!@#_EDIT_TAG_~!@#";
            }
            contentView.setText(content);
            // Link previews are bound only for text comments; the audio branch never touches the
            // preview card.
            bindStatus();

            audioLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Adds nothing beyond the parent's selection handling.
        super.setSelected(selected);
    }
}

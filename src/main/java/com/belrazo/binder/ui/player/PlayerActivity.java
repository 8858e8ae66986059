/*
 * Plays one media item, or a numbered list of them, built from the launching intent in a Media3
 * ExoPlayer shown by a PlayerView with pinch zoom, drag panning and picture-in-picture. The player
 * is created in onStart or onResume and released in onStop or onPause, depending on API level,
 * while autoPlay, itemIndex, position and the track-selection parameters carry the playback point
 * across releases, new intents and saved state. Playback changes are posted as EventBus events of
 * type 506, and incoming events of type 505 finish, pause or resume at a given position. The scale
 * and gesture detectors share zoomScale and move videoFrame within bounds computed from its pivot
 * and size.
 */
package com.belrazo.binder.ui.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.Toast;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import androidx.media3.common.util.Util;

import com.belrazo.binder.ui.common.ScreenUtils;
import com.belrazo.util.Log;

import app.core.AppContext;

import android.media.session.MediaSession;

import events.PlayerEvent;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import network.NetworkClient;

import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.offline.DownloadRequest;
import org.greenrobot.eventbus.Subscribe;

import androidx.media3.exoplayer.util.EventLogger;

import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

/**
 * Activity that plays the media items passed in its intent.
 */
public class PlayerActivity extends Activity {
    private static final String TAG = "PlayerActivity";

    private PlayerView playerView;
    private AspectRatioFrameLayout videoFrame;
    private Button closeButton;
    private Button pipButton;
    private ExoPlayer player;
    private boolean autoPlay;
    private int itemIndex;
    /**
     * autoPlay, itemIndex and position hold the playback point between player instances; an
     * itemIndex of -1 means no start position is set.
     */
    private long position;
    private TrackSelectionParameters trackSelectorParams;
    private MediaSession playbackHelper;

    /**
     * Current zoom of videoFrame, kept within 0.4 to 4 by onScale and reset to 1 by a double tap.
     */
    private float zoomScale = 1.0F;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Set on each ACTION_UP so that the first onScroll of the following gesture is dropped rather
     * than applied.
     */
    private boolean ignoreNextScroll = true;

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so 505 events are received for the whole life of the activity until
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);

        setContentView(LayoutRes.activity_player);

        pipButton = findViewById(IdRes.btn_pip);
        pipButton.setOnClickListener(this::onPipClick);
        // pipButton must be assigned before this call, which sets its visibility.
        checkPiPVisibility();

        closeButton = findViewById(IdRes.btn_close);
        closeButton.setOnClickListener(this::onCloseClick);

        playerView = findViewById(IdRes.player_view);
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
            }
        });
        playerView.requestFocus();

        videoFrame = playerView.findViewById(IdRes.video_frame);
        // With the view not clickable, single taps reach it only through the gesture listener's
        // performClick.
        playerView.setClickable(false);

        ScaleGestureDetector.OnScaleGestureListener listener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float prevScale = zoomScale;
                // Scale factors multiply, so the zoom compounds across a gesture; for example, 1.0
                // times a factor of 5 gives 5, which is capped to 4.
                zoomScale *= detector.getScaleFactor();
                if (zoomScale < 0.4f) {
                    zoomScale = 0.4f;
                } else if (zoomScale > 4f) {
                    zoomScale = 4f;
                }

                if (prevScale != zoomScale) {
                    videoFrame.setScaleX(zoomScale);
                    videoFrame.setScaleY(zoomScale);
                }

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Clamping a zero move re-fits the current translation into the bounds for the new
                // zoom, and the frame then slides back over 800 ms if it was out of range.
                float targetTranslationX = clampTranslationX(0);
                float startTranslationX = videoFrame.getTranslationX();
                float targetTranslationY = clampTranslationY(0);
                float startTranslationY = videoFrame.getTranslationY();

                List<Animator> animators = new ArrayList<>(2);
                if (startTranslationX != targetTranslationX) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(videoFrame, "translationX", startTranslationX, targetTranslationX);
                    animators.add(animator);
                }
                if (startTranslationY != targetTranslationY) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(videoFrame, "translationY", startTranslationY, targetTranslationY);
                    animators.add(animator);
                }

                if (!animators.isEmpty()) {
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setInterpolator(new AccelerateInterpolator());
                    animatorSet.setDuration(800);
                    animatorSet.playTogether(animators);
                    animatorSet.start();
                }
            }
        };
        scaleDetector = new ScaleGestureDetector(this, listener);

        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d(TAG, "onSingleTapUp()");
                playerView.performClick();
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (ignoreNextScroll) {
                    ignoreNextScroll = false;
                } else {
                    // GestureDetector reports distance as previous minus current position, so the
                    // clamp methods subtract it to move the frame with the finger.
                    videoFrame.setTranslationX(clampTranslationX(distanceX));
                    videoFrame.setTranslationY(clampTranslationY(distanceY));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.d(TAG, "onDoubleTap()");
                // Restores the unzoomed, centred frame in one step, with no animation.
                zoomScale = 1.0f;
                videoFrame.setScaleX(zoomScale);
                videoFrame.setScaleY(zoomScale);
                videoFrame.setTranslationX(0);
                videoFrame.setTranslationY(0);
                return super.onDoubleTap(e);
            }
        };
        gestureDetector = new GestureDetector(this, gestureListener);

        if (savedInstanceState != null) {
            // The keys read here must match the ones written in onSaveInstanceState.
            trackSelectorParams =
                    TrackSelectionParameters.fromBundle(
                            savedInstanceState.getBundle("track_selector_parameters"));
            autoPlay = savedInstanceState.getBoolean("auto_play");
            itemIndex = savedInstanceState.getInt("item_index");
            position = savedInstanceState.getLong("position");
        } else {
            trackSelectorParams = new TrackSelectionParameters.Builder(/* context= */ this).build();
            clearStartPosition();
        }
    }

    /**
     * Same bounds as clampTranslationX but on the vertical axis with the frame's height and
     * pivotY.
     */
    private float clampTranslationY(float distanceY) {
        if (zoomScale > 1f) {
            float translationY = videoFrame.getTranslationY() - distanceY;
            float validMaxValueY = videoFrame.getPivotY() * (zoomScale - 1f);
            translationY = Math.min(translationY, validMaxValueY);
            float validMinValueY = -(videoFrame.getHeight() - videoFrame.getPivotY()) * (zoomScale - 1f);
            translationY = Math.max(translationY, validMinValueY);
            return translationY;
        } else if (zoomScale < 1f) {
            float translationY = videoFrame.getTranslationY() - distanceY;
            float validMaxValueY = videoFrame.getPivotY() * (1.0f - zoomScale);
            translationY = Math.min(translationY, validMaxValueY);
            float validMinValueY = -(videoFrame.getHeight() - videoFrame.getPivotY()) * (1.0f - zoomScale);
            translationY = Math.max(translationY, validMinValueY);
            return translationY;
        }
        return 0f;
    }

    /**
     * Subtracts distanceX from the current translation and clamps it so that the scaled frame
     * cannot be pulled further than the scale change shifted its edges about the pivot. For width
     * 1000, pivot 500 and zoom 2, the range is -500 to 500, so a translation of 400 moved by a
     * distance of -200 gives 600, which is clamped to 500. At zoom 0.5 the same frame gets -250 to
     * 250, and at exactly 1 the result is always 0.
     */
    private float clampTranslationX(float distanceX) {
        if (zoomScale > 1f) {
            float translationX = videoFrame.getTranslationX() - distanceX;
            float validMaxValueX = videoFrame.getPivotX() * (zoomScale - 1f);
            translationX = Math.min(translationX, validMaxValueX);
            float validMinValueX = -(videoFrame.getWidth() - videoFrame.getPivotX()) * (zoomScale - 1f);
            translationX = Math.max(translationX, validMinValueX);
            return translationX;
        } else if (zoomScale < 1f) {
            float translationX = videoFrame.getTranslationX() - distanceX;
            float validMaxValueX = videoFrame.getPivotX() * (1.0f - zoomScale);
            translationX = Math.min(translationX, validMaxValueX);
            float validMinValueX = -(videoFrame.getWidth() - videoFrame.getPivotX()) * (1.0f - zoomScale);
            translationX = Math.max(translationX, validMinValueX);
            return translationX;
        }
        return 0f;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends code 0 with position 0 before unregistering, so listeners learn that playback has
        // ended even when the activity is closed mid-item.
        postPlaybackEvent(0, 0);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Releasing and clearing the start position make the new intent's items start from their
        // beginning rather than from the old item's index and position.
        releasePlayer();
        clearStartPosition();
        // initializePlayer2 reads getIntent, so the new intent must be set before onStart or
        // onResume rebuilds the player.
        setIntent(intent);
        if (pipButton != null)
            checkPiPVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop so it keeps playing while visible
        // but not resumed; at 23 and below it lives from onResume to onPause.
        if (Build.VERSION.SDK_INT > 23) {
            initializePlayer2();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppContext.setCurrentActivity(this);
        // On newer API levels this also rebuilds a player released elsewhere, for example by
        // onNewIntent, when onStart did not create one.
        if (Build.VERSION.SDK_INT <= 23 || player == null) {
            initializePlayer2();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppContext.setCurrentActivity(null);
        AppContext.getInstance().setKeepScreenOn(false);
        if (Build.VERSION.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    /** @param isInPictureInPictureMode True if the host activity is in PiP, false otherwise */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.d(TAG, "onPictureInPictureModeChanged(), isInPictureInPictureMode={}", isInPictureInPictureMode);
        if (isInPictureInPictureMode) {
            // Hides the close and PiP buttons in the small window; leaving PiP brings them back
            // and re-enables the controller that enterPipMode turned off.
            setActionsVisible(false);
        } else {
            setActionsVisible(true);
            if (playerView != null) {
                playerView.setUseController(true);
                playerView.setClickable(false);
                playerView.showController();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Snapshots the live player first so the saved values reflect the current playback point,
        // not the last release.
        updateTrackSelectorParams();
        updateStateFromPlayer();

        outState.putBundle("track_selector_parameters", trackSelectorParams.toBundle());
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("item_index", itemIndex);
        outState.putLong("position", position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        // An empty result array arrives when the request is interrupted, and only the first
        // permission's result is checked.
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Retries the setup that buildMediaItems abandoned while the storage permission
            // request was pending.
            initializePlayer2();
        } else {
            showMessage(StringRes.permission_denied);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // See whether the player view wants to handle media or DPAD keys events.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Skip the first scroll of the next gesture once the finger is lifted.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ignoreNextScroll = true;
        }
        // The gesture detector is fed only while no pinch is in progress, so two-finger zooming
        // does not also pan or register taps.
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        if (!scaleDetector.isInProgress()) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        }
        // Always returns false, leaving the event unconsumed by the activity.
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pressing Home or otherwise leaving the task moves the player into picture-in-picture
        // when the device allows it.
        enterPipMode();
    }

    @Subscribe
    public void onSubscribeEvent(PlayerEvent event) {
        if (event.getType() == 505) {

            // The payload must be a non-null Long here, or the cast or the unboxing throws.
            long startPosition = (Long) event.getPayload();
            if (event.arg == 0) {
                finish();
            } else if (event.arg == 20) {
                // Pause at the given position.
                if (player != null) {
                    // After stop the player is idle, so it shows the seek position without playing
                    // until a later resume calls prepare.
                    player.stop();
                    player.seekTo(startPosition);
                    player.setPlayWhenReady(false);
                }
            } else {
                // Resume from the given position.
                if (player != null) {
                    player.seekTo(startPosition);
                    player.setPlayWhenReady(true);
                    player.prepare();
                }
            }
        }
    }


    // Internal methods

    private void initializePlayer2() {
        Intent intent = getIntent();
        // No player is created when the list is empty, which is also the case while a storage
        // permission request is pending.
        List<MediaItem> mediaItems = buildMediaItems(intent);
        if (mediaItems.isEmpty()) {
            return;
        }

        Log.d(TAG, "initializePlayer(), player={}", player);
        if (player == null) {
            player =
                    new ExoPlayer.Builder(this)
                            .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(this))
                            .setRenderersFactory(new DefaultRenderersFactory(this))
                            .setMediaSourceFactory(createMediaSourceFactory())
                            .build();
            player.setTrackSelectionParameters(trackSelectorParams);
            player.addListener(new PlaybackListener());
            player.setPlayWhenReady(autoPlay);
            player.addAnalyticsListener(new EventLogger());
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            playerView.setPlayer(player);
        }
        // Seeking before setMediaItems with resetPosition false keeps the restored point; for
        // example, itemIndex 2 and position 15000 resume the third item 15 seconds in, while -1
        // starts from the first item.
        boolean haveStartPosition = itemIndex != -1;
        if (haveStartPosition) {
            player.seekTo(itemIndex, position);
        }
        player.setMediaItems(mediaItems, /* resetPosition= */ !haveStartPosition);
        player.prepare();

        // A new helper is made on every call; releasePlayer releases only the latest.
        playbackHelper = new MediaSession(this, TAG);
        playbackHelper.setActive(true);
    }

    private boolean shouldAutoClose() {
        Bundle extras = getIntent().getExtras();
        return extras != null && extras.getBoolean("auto_close", false);
    }

    private void enterPipMode() {
        if (!isPipSupported()) {
            Log.w(TAG, "enterPIPMode: PiP disabled!");
            return;
        }
        if (playerView != null) {
            playerView.setUseController(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            PictureInPictureParams params = new PictureInPictureParams.Builder().build();
            enterPictureInPictureMode(params);
        } else {
            enterPictureInPictureMode();
        }
    }

    /**
     * Used by onPlayerError to decide between rebuilding the player from the default start and
     * keeping the failed state.
     */
    private static boolean isBehindLiveWindowError(PlaybackException e) {
        // Only ExoPlaybackException errors of type 0 qualify. The whole cause chain is walked, so a BehindLiveWindowException at
        // any depth counts.
        if (e instanceof ExoPlaybackException) {
            ExoPlaybackException error = (ExoPlaybackException) e;
            if (error.type != 0) {
                return false;
            }
            Throwable cause = error.getSourceException();
            while (cause != null) {
                if (cause instanceof BehindLiveWindowException) {
                    return true;
                }
                cause = cause.getCause();
            }
        }
        return false;
    }

    private void setActionsVisible(boolean show) {
        Log.d(TAG, "showActions: show={}", show);
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        pipButton.setVisibility(show && shouldShowMiniButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * True only on API 26 and up when the device has the PiP feature and the app-op for the
     * package is allowed; a package lookup failure counts as unsupported.
     */
    private boolean isPipSupported() {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, getPackageManager().getApplicationInfo(getPackageName(), 128).uid, getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "isSupportPIP: PiP is disabled!");
            return false;
        }
    }

    private class PlaybackListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Keep the screen on while playback is active.
            if ((playbackState == 3 || playbackState == 2) && player.getPlayWhenReady()) {
                AppContext.getInstance().setKeepScreenOn(true);
            } else {
                AppContext.getInstance().setKeepScreenOn(false);
            }
            // State 4 reports code 0 and closes the activity only when the intent set auto_close;
            // state 2 shows the buffering indicator and state 3 hides it.
            if (playbackState == 4) {
                postPlaybackEvent(0, 0);
                if (shouldAutoClose()) {
                    PlayerActivity.this.finish();
                }
            } else if (playbackState == 2) {
                ScreenUtils.showBuffering(PlayerActivity.this);
            } else if (playbackState == 3) {
                ScreenUtils.hideBuffering(PlayerActivity.this);
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // With an error pending, the playback point is snapshotted so a later rebuild resumes
            // near where it failed.
            if (player.getPlayerError() != null) {
                updateStateFromPlayer();
            }
            if (reason == 1) {
                postPlaybackEvent(10, Math.max(0, player.getContentPosition()));
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (playWhenReady) {
                // start playback.
                postPlaybackEvent(10, Math.max(0, player.getContentPosition()));
            } else {
                // pause playback
                postPlaybackEvent(20, Math.max(0, player.getContentPosition()));
            }
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            if (isBehindLiveWindowError(e)) {
                // The player is still non-null, so initializePlayer2 keeps it and reloads the
                // items from the default start because itemIndex is now -1.
                clearStartPosition();
                initializePlayer2();
            } else {
                updateStateFromPlayer();
            }
        }

    }

    /**
     * Snapshots track selection and position before release so the next initializePlayer2 resumes
     * at the same point, then detaches the view from the released player.
     */
    private void releasePlayer() {
        if (playbackHelper != null) {
            playbackHelper.release();
        }
        if (player != null) {
            updateTrackSelectorParams();
            updateStateFromPlayer();
            player.release();
            player = null;
            playerView.setPlayer(/* player= */ null);
        }

    }

    private void updateTrackSelectorParams() {
        if (player != null) {
            trackSelectorParams = player.getTrackSelectionParameters();
        }
    }

    private void updateStateFromPlayer() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            itemIndex = player.getCurrentMediaItemIndex();
            // A negative content position is stored as 0.
            position = Math.max(0, player.getContentPosition());
        }
    }

    private void postPlaybackEvent(int event, long position) {
        // Wraps the position and the code (0, 10 or 20 from this class) in a PlayerEvent of type
        // 506 and posts it to the default bus.
        PlayerEvent playerEvent = PlayerEvent.create(position, 506, event, 0);
        EventBus.getDefault().post(playerEvent);
    }

    private void checkPiPVisibility() {
        // Hidden unless the device supports PiP and the intent has not turned off the mini button.
        boolean shown = isPipSupported() && shouldShowMiniButton();
        Log.d(TAG, "checkPiPVisibility: shown={}", shown);
        pipButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void clearStartPosition() {
        // Resets to the no-start-position state read by initializePlayer2, with playback starting
        // on its own.
        autoPlay = true;
        itemIndex = -1;
        position = -9223372036854775807L;
    }

    // Activity input

    private List<MediaItem> buildMediaItems(Intent intent) {
        List<MediaItem> mediaItems = new ArrayList<>();
        // One item failing checkCleartextTrafficPermitted, or needing a storage permission, empties the whole list, so nothing plays. A
        // null metadata leaves each item unchanged.
        for (MediaItem item : parseIntentItems(intent)) {
            mediaItems.add(applyMetadata(item, null));
            if (!Util.checkCleartextTrafficPermitted(item)) {
                return Collections.emptyList();
            }
            // A true result means a permission request was shown; onRequestPermissionsResult sets
            // up the player again once it is answered.
            if (Util.maybeRequestReadStoragePermission(this, item)) {
                return Collections.emptyList();
            }
        }
        return mediaItems;
    }

    public static List<MediaItem> parseIntentItems(Intent intent) {
        List<MediaItem> mediaItems = new ArrayList<>();
        // For the list action, items are read from uri_0, uri_1 and so on, stopping at the first
        // missing index; extras for indices 0, 1 and 3 yield two items, and index 3 is ignored.
        if ("com.talmelor.belrazo.player.action.VIEW_LIST".equals(intent.getAction())) {
            int index = 0;
            while (true) {
                String key = "uri_" + index;
                if (!intent.hasExtra(key)) {
                    break;
                }
                Uri uri = Uri.parse(intent.getStringExtra(key));
                // The suffix selects the matching per-item extras, such as mime_type_1 and
                // title_1, for item 1.
                String items = "_" + index;
                MediaItem item = createMediaItem(uri, intent, items);
                mediaItems.add(item);
                index += 1;
            }
        } else {
            // Any other action plays the intent's data URI with the unsuffixed mime_type and title
            // extras.
            Uri uri = intent.getData();
            String items = "";
            MediaItem item = createMediaItem(uri, intent, items);
            mediaItems.add(item);
        }
        return mediaItems;
    }

    private static MediaItem createMediaItem(Uri uri, Intent intent, String extraKey) {
        // Missing extras leave the MIME type and title null, and the builder is given those nulls
        // as they are.
        String mimeType = intent.getStringExtra("mime_type" + extraKey);
        String title = intent.getStringExtra("title" + extraKey);
        return new MediaItem.Builder()
                .setUri(uri)
                .setMimeType(mimeType)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build())
                .build();
    }

    private static MediaItem applyMetadata(MediaItem item, DownloadRequest metadata) {
        if (metadata == null) {
            return item;
        }
        // Replaces the id, URI, cache key, MIME type and stream keys with the download request's
        // values, and keeps any existing DRM configuration but with the request's key set id.
        MediaItem.Builder builder = item.buildUpon();
        builder.setMediaId(metadata.id)
                .setUri(metadata.uri)
                .setCustomCacheKey(metadata.customCacheKey)
                .setMimeType(metadata.mimeType)
                .setStreamKeys(metadata.streamKeys);
        MediaItem.DrmConfiguration drmConfiguration = null;
        MediaItem.LocalConfiguration subConfiguration = item.localConfiguration;
        if (subConfiguration != null) {
            drmConfiguration = subConfiguration.drmConfiguration;
        }
        if (drmConfiguration != null) {
            builder.setDrmConfiguration(
                    drmConfiguration.buildUpon().setKeySetId(metadata.keySetId).build());
        }
        return builder.build();
    }

    private MediaSource.Factory createMediaSourceFactory() {
        // Media sources fetch their data through the data source factory that NetworkClient
        // provides.
        return new DefaultMediaSourceFactory(this).setDataSourceFactory(NetworkClient.create(this));
    }

    // Button events

    private void onPipClick(View view) {
        enterPipMode();
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * Whether the intent allows the mini (picture-in-picture) button to be shown.
     */
    private boolean shouldShowMiniButton() {
        // A missing intent or an absent extra both allow the button.
        return getIntent() == null || getIntent().getBooleanExtra("show_mini_button", true);
    }

    private void showMessage(int messageId) {
        // Resolves the string resource and shows it as a long toast.
        showMessage(getString(messageId));
    }

    private void showMessage(String message) {
        // Uses the application context so the toast can outlive this activity, for example after
        // finish on a denied permission.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

}

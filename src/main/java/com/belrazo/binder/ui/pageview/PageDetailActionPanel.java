/*
 * Builds the page-detail toolbar on top of AnnotationToolbarView and routes its buttons (back,
 * annotate, sign, clip, two action buttons, page arrows, pagination) to the inherited
 * actionListener. It also drives a clip panel, which is child 1 of the drawingPanel ViewFlipper.
 * The inner ClipController holds the clip and camera state flags and rebuilds the clip controls'
 * visibility, icons and click handlers in refreshControls each time one of them changes. Host
 * calls such as camera start and stop, clip file opened, lockTools and unlockTools, and pause and
 * resume pass through this panel into the controller, which also runs a Stopwatch that reports
 * elapsed seconds to recordStatusListener. onFinishInflate must run before any of these calls,
 * because it looks up the views and creates the controller.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.pageview.widget.PaginationView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.meetsdk.VideoCamera;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import app.config.IdRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.util.Stopwatch;

import app.core.AppContext;

import selection.PageSelectionListener;

import annotation.AnnotationManager;
import drawing.ToolType;

/**
 * Fields such as actionListener, uiHandler, drawingPanel, controlsPanel, expandIcon and
 * laserPointerCheckBox are not declared here, so they come from AnnotationToolbarView; this class
 * adds only the page-detail and clip controls and reuses the superclass's tool and panel methods.
 */
public class PageDetailActionPanel extends AnnotationToolbarView {
    /**
     * TAG is shared by every log call in this class, including those made from inside
     * ClipController.
     */
    private static final String TAG = PageDetailActionPanel.class.getSimpleName();
    private ImageView backButton;
    /**
     * Optional badge: it is looked up without a null check and every use checks for null;
     * setCommentsCount hides it at zero and caps the text above 99.
     */
    private TextView commentsCountView;

    private AppCompatImageView annotationButton;
    private ImageView signButton;

    private AppCompatImageView clipButton;
    /**
     * Hidden whenever the clip flipper child is shown (showClipActionPanel, enterAnnotationMode),
     * and shown again by exitAnnotationMode and setCloseButtonEnabled.
     */
    private View clipPanel;
    private MaterialButton secondActionButton;
    private MaterialButton firstActionButton;
    private ConstraintLayout clipContainer;

    // for clip panel
    private ClipController clipController;

    private ImageButton previousPageButton;
    private ImageButton nextPageButton;
    private Button nextSignButton;
    private PaginationView paginationView;

    /**
     * Only its null-ness is ever read: hasFloatingCamera reports it, and refreshLayout forces the
     * pagination view visible while it is set.
     */
    private View fullscreenView;
    /**
     * Assigned together with fullscreenCameraContainer the first time startFullscreenCamera
     * inflates the camera stub, and null until then.
     */
    private ImageButton cameraSwitchButton;
    private ViewGroup fullscreenCameraContainer;

    /**
     * Receives the clip's total elapsed seconds on every stopwatch tick; it may stay null, and the
     * tick listener checks for that.
     */
    private PageSelectionListener recordStatusListener;
    /** The tools of the toolbar by the id of their view (the same map as toolByViewId). */
    public final SparseArray<ToolType> toolMap = toolByViewId;
    /** The rearrange (page record) button's state was set by the host and is left as it is. */
    private boolean pageRecButtonForced;

    /**
     * The XML inflation constructor does no view lookups, so every view field stays null until
     * onFinishInflate runs.
     */
    public PageDetailActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // super runs first so the superclass's own views are bound before this class reads its
        // fields and wires its listeners.
        super.onFinishInflate();

        /*
         * Clip panel
         */
        clipButton = (AppCompatImageView) super.findViewById(IdRes.btn_clip);
        // The clip button's clicks reach this panel's onClick, which sends them to
        // dispatchPanelAction rather than opening a clip directly.
        clipButton.setOnClickListener(this);

        // When no capabilities object exists, recording counts as allowed, so only an explicit
        // false from isRecordEnabled disables the button.
        boolean hasTBRecordEntitlement = AppContext.getInstance().getCapabilities() != null
                ? AppContext.getInstance().getCapabilities().isRecordEnabled() : true;
        // A front camera id of -1 means none was found; on a device with only a back camera the
        // clip button starts disabled whatever the entitlement says.
        boolean hasFrontCamera = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && MXCamerasUtil.getFrontCameraId() != -1;
        clipButton.setEnabled(hasFrontCamera && hasTBRecordEntitlement);

        // Created here because its constructor looks up the clip views (record, stop, overlay,
        // stub and others) through this panel and dereferences most of them, so the layout must
        // already be inflated and must contain them.
        clipController = new ClipController(this);
        // The back button is optional in the layout and gets its listener only if present; the
        // annotate, sign, action, container, arrow and pagination views that follow are
        // dereferenced directly and must exist.
        backButton = (ImageView) super.findViewById(IdRes.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        commentsCountView = (TextView) super.findViewById(IdRes.tv_comments_count);
        clipPanel = super.findViewById(IdRes.clip_panel);

        annotationButton = (AppCompatImageView) super.findViewById(IdRes.btn_annotation);
        annotationButton.setOnClickListener(this);

        signButton = (ImageView) super.findViewById(IdRes.btn_sign);
        signButton.setOnClickListener(this);

        firstActionButton = (MaterialButton) super.findViewById(IdRes.btn_first_action);
        firstActionButton.setOnClickListener(this);

        secondActionButton = (MaterialButton) super.findViewById(IdRes.btn_second_action);
        secondActionButton.setOnClickListener(this);

        clipContainer = (ConstraintLayout) super.findViewById(IdRes.clip_container);
        // The clip container starts hidden and is shown only through
        // setClipContainerVisible(true).
        clipContainer.setVisibility(GONE);

        previousPageButton = (ImageButton) findViewById(IdRes.btn_previous_page);
        previousPageButton.setOnClickListener(this);

        nextPageButton = findViewById(IdRes.btn_next_page);
        nextPageButton.setOnClickListener(this);

        paginationView = findViewById(IdRes.pagination_view);
        // Starts hidden; setPaginationVisible or refreshLayout (in selection mode) shows it later.
        paginationView.setVisibility(GONE);
        paginationView.setOnClickListener(this);
    }

    /**
     * The sign button is reported to the listener as a share click, and nothing happens when no
     * listener is set.
     */
    private void onSignClick(View v) {
        if(actionListener != null) {
            actionListener.onShareClicked(v);
        }
    }

    private void onCloseClick(View v) {
        // The overlay is reset before the listener check, so it is cleared even when no listener
        // is attached.
        resetOverlay();
        if(actionListener != null) {
            actionListener.onCloseClicked(v);
        }
    }

    /**
     * Handles the clip button. It first drops any pending message with what code 1 (the one
     * onEnabledChanged(true) posts 2000 ms ahead), so that message will not fire after the tap,
     * and then reports a cancel to the listener.
     */
    private void dispatchPanelAction(View v) {
        // cancel the pending delayed message
        uiHandler.removeMessages(1);

        if(actionListener != null) {
            actionListener.onCancelClicked();
        }
    }

    /*
     * ClipController
     */
    private class ClipController implements View.OnClickListener {
        /**
         * Set as the overlay's click handler in normal mode and in locked annotation mode; it acts
         * only when canUndo is true, undoing in annotation mode and erasing otherwise. Like the
         * controller's other listeners, it expects actionListener to be set.
         */
        private final View.OnClickListener clipStopListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener.canUndo()) {
                    if (isAnnotationMode()) {
                        actionListener.onUndo();
                    } else {
                        actionListener.onEraseClicked(v);
                    }
                }
            }
        };

        /**
         * The overlay's click handler in unlocked annotation mode, where the overlay shows the
         * back image and a tap finishes.
         */
        private final View.OnClickListener backListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                actionListener.onFinish();
            }
        };


        /**
         * Shown by refreshControls only while the camera runs fullscreen and the device reports
         * more than one camera.
         */
        private final ImageButton switchCameraButton;
        /**
         * The fullscreen button's handler whenever the camera is not running. It picks the id for
         * the current side; if that is -1 it tries the other side and flips frontCameraActive, and
         * it gives up if both are -1. For example, with front active, a front id of -1 and a back
         * id of 0, facing becomes 0 and the back side becomes active. The id is then used as an
         * index into VideoCamera.Facing.values().
         */
        private final View.OnClickListener switchCameraListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                int facing = frontCameraActive ?
                        MXCamerasUtil.getFrontCameraId() : MXCamerasUtil.getBackCameraId();
                if (facing == -1) {
                    // fall back to the other camera
                    facing = frontCameraActive ?
                            MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
                    frontCameraActive = !frontCameraActive;
                }
                if (facing == -1) {
                    Log.i(TAG, "startPreview failed, camera is unavailable");
                    return;
                }

                // An attached camera view is switched in place; otherwise the listener is asked to
                // start a camera, through onAnnotationUpdated when a clip file is open and the
                // secondary camera is preferred, and through onAnnotationAdded in every other
                // case.
                if (isCameraAttached()) {
                    cameraView.setFacing(facing);
                } else if (clipFileOpened && preferSecondaryCamera) {
                    actionListener.onAnnotationUpdated(
                            VideoCamera.Facing.values()[facing]);
                } else {
                    actionListener.onAnnotationAdded(
                            VideoCamera.Facing.values()[facing]);
                }
            }
        };

        /**
         * The fullscreen button's handler while the camera runs; it makes the same onPrevPage call
         * that onViewPaused uses to stop a running camera.
         */
        private final View.OnClickListener pauseListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                actionListener.onPrevPage();
            }
        };

        /**
         * The switch-camera button's handler. It always asks for the opposite side and flips
         * frontCameraActive only when that camera exists, so a failed switch leaves the state
         * unchanged.
         */
        private final View.OnClickListener flipCameraListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                int facing = frontCameraActive ?
                        MXCamerasUtil.getBackCameraId() : MXCamerasUtil.getFrontCameraId();
                if (facing == -1) {
                    Log.d(TAG, "ClipActionPanel: switch camera failed: no alternative camera");
                    return;
                } else {
                    frontCameraActive = !frontCameraActive;
                }

                // A running, attached fullscreen camera is switched in place; otherwise the new
                // side goes to the listener through onAnnotationRemoved.
                if (fullscreenCameraRunning && isCameraAttached()) {
                    cameraView.setFacing(facing);
                } else {
                    actionListener.onAnnotationRemoved(
                            VideoCamera.Facing.values()[facing]);
                }
            }
        };

        /**
         * Set through setFullscreen (setVideoClipEnabled or setClipEnabled). It gates the
         * fullscreen button's visibility and the automatic click in onClipPrepared.
         */
        private boolean fullscreenEnabled = false;
        /**
         * Defaults to true and is changed by setFloatingCameraEnabled; switchCameraListener and
         * onViewResumed read it to choose between onAnnotationUpdated and onAnnotationAdded.
         */
        private boolean preferSecondaryCamera = true;
        /**
         * onClipPrepared sets clipReadOnly and clipFileOpened to opposite values; onClipFileOpened
         * can later set clipFileOpened to true on its own.
         */
        private boolean clipReadOnly = false;
        private boolean clipFileOpened = false;
        /**
         * cameraRunning is toggled by onCameraStarted and onCameraStopped. fullscreenCameraRunning
         * is set only by onCameraStarted and cleared only by onClipFileOpened, so stopping the
         * camera leaves it as it was.
         */
        private boolean cameraRunning = false;
        private boolean frontCameraActive = true;
        private boolean fullscreenCameraRunning = false;
        private boolean annotationButtonEnabled = false;
        private boolean annotationVisible = false;
        /**
         * Both pending flags are recorded in onViewPaused and used up once in onViewResumed, which
         * clears them.
         */
        private boolean resumeCameraPending = false;
        private boolean resumeClipPending = false;

        /**
         * The blink moves alpha between 0.5 and 1.0; the 2000 ms durations and the shared listener
         * are applied in the constructor.
         */
        private final Animation fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
        private final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);
        /**
         * Both animations share this listener. When one ends while annotation mode is still on and
         * tools are still locked, it starts the other on the overlay image, so the overlay keeps
         * pulsing until that state changes.
         */
        private final Animation.AnimationListener animationListener =
                new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        if (isAnnotationMode() && isToolLocked()) {
                            overlayImage.startAnimation(
                                    animation == fadeInAnimation
                                            ? fadeOutAnimation
                                            : fadeInAnimation);
                        }
                    }
                };

        /**
         * Started in onClipStarted and onClipResumed, paused in onClipPaused and stopped in
         * onClipStopped; its ticks drive clipTimeListener.
         */
        private final Stopwatch clipTimer;
        private final ImageButton fullscreenButton;
        private final View actionOverlay;
        private final ImageView overlayImage;
        private final ImageButton clipNextButton;
        private final ViewStub cameraStub;
        private final TextView clipTimeText;
        private final ImageButton recordButton;
        private final ImageButton stopButton;
        private final Button signActionButton;

        /**
         * Null until the first startFullscreenCamera. After a stop it stays set but is detached
         * from its container, which isCameraAttached checks.
         */
        private CameraView cameraView;

        /**
         * Holds base time minus now, taken at pause. For example, a base of 10000 paused at 15000
         * gives -5000, and resuming at 20000 sets the base to 15000, so the 5 s already counted
         * are kept.
         */
        private long pausedElapsedMillis;

        /**
         * Each tick writes the formatted time and reports the total seconds, so 1 h 2 min 3 s
         * becomes 3723.
         */
        private final Stopwatch.TickListener clipTimeListener = new Stopwatch.TickListener() {

            @Override
            public void onTick(long hours, long minutes, long seconds) {
                if(clipTimeText != null) {
                    clipTimeText.setText(AndroidUtils.formatTime(hours, minutes, seconds));
                }
                if(recordStatusListener != null) {
                    recordStatusListener.onRecordTimeUpdated((int) (hours * 3600 + minutes * 60 + seconds));
                }
            }
        };

        /**
         * clipView is the panel itself, so every id below must belong to the panel's layout.
         */
        ClipController(View clipView) {

            recordButton = (ImageButton) clipView.findViewById(IdRes.btn_record);
            recordButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A read-only clip sends the record tap as a header click; otherwise it asks
                    // the listener to add a clip.
                    if (clipReadOnly) {
                        actionListener.onHeaderClicked(v);
                    } else {
                        actionListener.onAddClicked();
                    }
                }
            });

            switchCameraButton = (ImageButton) clipView.findViewById(IdRes.btn_switch_camera);
            switchCameraButton.setOnClickListener(flipCameraListener);

            stopButton = (ImageButton) clipView.findViewById(IdRes.btn_stop);
            // The stop button starts hidden. Only the unlocked-annotation branch of
            // refreshControls, or onAnnotationChanged, shows it.
            stopButton.setVisibility(GONE);
            stopButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // PageDetailActionPanel.super calls the AnnotationToolbarView implementation
                    // directly from this inner class.
                    PageDetailActionPanel.super.clearToolSelection();
                }
            });

            actionOverlay = clipView.findViewById(IdRes.action_overlay);
            overlayImage = (ImageView) clipView.findViewById(IdRes.iv_overlay);
            fadeInAnimation.setDuration(2000);
            fadeInAnimation.setAnimationListener(animationListener);
            fadeOutAnimation.setDuration(2000);
            fadeOutAnimation.setAnimationListener(animationListener);

            // The fullscreen button gets no listener here; refreshControls assigns pauseListener
            // or switchCameraListener on every refresh.
            fullscreenButton = (ImageButton) clipView.findViewById(IdRes.btn_fullscreen);

            clipNextButton = (ImageButton) clipView.findViewById(IdRes.btn_clip_next);
            clipNextButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.onStartDrawing();
                }
            });

            signActionButton = (Button) clipView.findViewById(IdRes.btn_sign_action);
            signActionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.onSizeClicked(v);
                }
            });

            // init camera view
            cameraStub = (ViewStub) clipView.findViewById(IdRes.camera_stub);

            // init & set up stop watch
            clipTimeText = (TextView) clipView.findViewById(IdRes.tv_clip_time);
            // The stopwatch gets its listener now but does not tick until start is called.
            clipTimer = Stopwatch.create();
            clipTimer.setListener(clipTimeListener);
        }

        /**
         * Does nothing unless the flipper shows the clip child. Otherwise it takes one of two
         * branches, normal or locked mode versus unlocked annotation mode, and sets the overlay
         * handler and image, the switch, fullscreen, next, sign-action and record buttons, and the
         * laser pointer each time.
         */
        private void refreshControls() {
            if (!isClipShowing()) {
                return;
            }

            if (!isAnnotationMode() || isToolLocked()) {
                // normal mode, or annotation mode with tools locked
                stopButton.setVisibility(GONE);
                // The laser pointer is hidden and unchecked outside unlocked annotation mode.
                laserPointerCheckBox.setVisibility(GONE);
                laserPointerCheckBox.setChecked(false);

                // hide switch camera button if annotation mode is active, else show when
                // fullscreen camera is active
                boolean switchActionVisible =
                        !isAnnotationMode() && cameraRunning && fullscreenCameraRunning
                                && hasMultipleCameras();
                // In locked annotation mode, isAnnotationMode is true, so the switch button is
                // always hidden in this branch.
                switchCameraButton.setVisibility(switchActionVisible ? VISIBLE : GONE);
                actionOverlay.setOnClickListener(clipStopListener);
                actionOverlay.setVisibility(VISIBLE);
                // The old blink is cleared before the image changes; a new blink starts only when
                // annotation mode is locked.
                overlayImage.clearAnimation();
                overlayImage.setImageResource(ResourceIds.ic_clip_overlay_stop);

                // start blink animation if annotation mode is in locked state
                if (isAnnotationMode()) {
                    overlayImage.startAnimation(fadeOutAnimation);
                }

                // Outside annotation mode the next button is shown only for read-only clips, and
                // the fullscreen button only when fullscreen is enabled and the clip is not
                // read-only.
                clipNextButton.setVisibility(!isAnnotationMode() && clipReadOnly
                        ? VISIBLE : GONE);
                fullscreenButton.setVisibility(!isAnnotationMode()
                        && (fullscreenEnabled && !clipReadOnly) ? VISIBLE : GONE);
                // The icon and listener are chosen by the same test: a running camera outside
                // annotation mode gets the on icon and pauseListener, and every other case gets
                // the off icon and switchCameraListener.
                fullscreenButton.setImageResource(!isAnnotationMode() && cameraRunning
                        ? app.config.ResourceIds.ic_camera_on
                        : app.config.ResourceIds.ic_camera_off);
                fullscreenButton.setOnClickListener(!isAnnotationMode() && cameraRunning
                        ? pauseListener
                        : switchCameraListener);
                signActionButton.setVisibility(isAnnotationMode() ? VISIBLE : GONE);
                // This branch only ever shows the record button; it is hidden by the annotation
                // branch or by onClipStopped.
                if (clipFileOpened || (cameraRunning && fullscreenCameraRunning)) {
                    recordButton.setVisibility(VISIBLE);
                }
            } else {
                // annotation mode

                stopButton.setVisibility(annotationButtonEnabled
                        && (!cameraRunning || !fullscreenCameraRunning)
                        ? VISIBLE
                        : GONE);
                // Covers the stop button too. The stop button shows when the annotate button is
                // enabled and the camera is not running fullscreen; for example, enabled, running
                // but not fullscreen, shows it. The laser pointer hides when annotation is not
                // visible or the camera runs fullscreen, and is unchecked on every refresh.
                laserPointerCheckBox.setVisibility((!annotationVisible
                        || (cameraRunning && fullscreenCameraRunning))
                        ? GONE
                        : VISIBLE);
                laserPointerCheckBox.setChecked(false);

                boolean switchActionVisible = cameraRunning && fullscreenCameraRunning
                        && hasMultipleCameras();
                switchCameraButton.setVisibility(switchActionVisible ? VISIBLE : GONE);
                // In unlocked annotation mode the overlay shows the back image without a blink,
                // and a tap calls onFinish.
                actionOverlay.setOnClickListener(backListener);
                actionOverlay.setVisibility(VISIBLE);
                overlayImage.clearAnimation();
                overlayImage.setImageResource(ResourceIds.ic_clip_overlay_back);

                clipNextButton.setVisibility(clipReadOnly ? VISIBLE : GONE);
                // Here the icon and listener follow cameraRunning alone, without the
                // annotation-mode test of the other branch.
                fullscreenButton.setVisibility(!fullscreenEnabled || clipReadOnly ? GONE : VISIBLE);
                fullscreenButton.setImageResource(cameraRunning
                        ? app.config.ResourceIds.ic_camera_on
                        : app.config.ResourceIds.ic_camera_off);
                fullscreenButton.setOnClickListener(cameraRunning
                        ? pauseListener
                        : switchCameraListener);
                signActionButton.setVisibility(GONE);
                recordButton.setVisibility(GONE);
            }
        }

        /**
         * The first call inflates the stub; the null check matters because a ViewStub can be
         * inflated only once. Later calls reuse the same camera view and switch button.
         */
        void startFullscreenCamera(int facing) {
            Log.i(TAG, "startFullscreenCamera: facing={}", facing);

            if (cameraView == null) {
                Log.i(TAG, "startFullscreenCamera: initialize camera view.");
                fullscreenCameraContainer = (ViewGroup) cameraStub.inflate();

                cameraView = (CameraView) fullscreenCameraContainer.findViewById(IdRes.camera_view);
                cameraSwitchButton = (ImageButton) fullscreenCameraContainer
                        .findViewById(IdRes.btn_camera_switch);
                cameraSwitchButton.setOnClickListener(this);
            }

            // A view with no parent was removed by stopFullscreenCamera, so both views are added
            // back and the container is shown again.
            if (cameraView.getParent() == null) {
                Log.i(TAG, "startFullscreenCamera: show camera view");
                fullscreenCameraContainer.addView(cameraView);
                fullscreenCameraContainer.addView(cameraSwitchButton);
                fullscreenCameraContainer.setVisibility(VISIBLE);
            }

            // The in-camera switch button is offered only when a clip file is open, which matches
            // the check in onClick.
            cameraSwitchButton.setVisibility(clipFileOpened ? VISIBLE : GONE);
            cameraView.setFacing(facing);
            if (!cameraView.isCameraOpened()) {
                cameraView.start();
            }

            // This marks the camera as running fullscreen and refreshes the controls.
            onCameraStarted(true);
        }

        /**
         * The camera is stopped and detached when it exists. onCameraStopped runs even if no
         * camera view was ever created; needPause is not read.
         */
        void stopFullscreenCamera(boolean needPause) {
            if (cameraView != null) {
                cameraView.stop();
                if (isCameraAttached()) {
                    Log.i(TAG, "stopFullscreenCamera: hide camera view");
                    fullscreenCameraContainer.removeView(cameraView);
                    fullscreenCameraContainer.removeView(cameraSwitchButton);
                    fullscreenCameraContainer.setVisibility(GONE);
                }
            }

            onCameraStopped(true);
        }

        /**
         * The flags are always stored so a later refreshControls can use them. They are applied at
         * once only in unlocked annotation mode, using the same rules as that branch of
         * refreshControls, without a full refresh.
         */
        void onAnnotationChanged(boolean annotationButtonEnabled, boolean annotationVisible) {
            this.annotationButtonEnabled = annotationButtonEnabled;
            this.annotationVisible = annotationVisible;
            if (isAnnotationMode() && !isToolLocked()) {
                stopButton.setVisibility(annotationButtonEnabled && (!cameraRunning
                        || !fullscreenCameraRunning)
                        ? VISIBLE
                        : GONE);
                laserPointerCheckBox.setVisibility(!annotationVisible
                        || (cameraRunning && fullscreenCameraRunning)
                        ? GONE
                        : VISIBLE);
            }
        }

        void onCameraStarted(boolean isFullscreen) {
            Log.d(TAG, "onCameraStarted, isFullscreen={}", isFullscreen);
            this.cameraRunning = true;
            // A non-fullscreen start (startCameraPreview) clears fullscreenCameraRunning, and a
            // fullscreen start sets it.
            fullscreenCameraRunning = isFullscreen;
            refreshControls();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // Handles only the switch button inside the fullscreen camera container, reporting the
            // camera view's current facing when a clip file is open.
            if (v.getId() == IdRes.btn_camera_switch) {
                if (clipFileOpened) {
                    actionListener.onColorClicked(v, cameraView.getFacing());
                }
            }
        }

        void onCameraStopped(boolean needPause) {
            // The flag is only logged; fullscreenCameraRunning is left as it was.
            Log.d(TAG, "onCameraStopped, isFullscreen={}", needPause);
            this.cameraRunning = false;
            refreshControls();
        }

        void onClipFileOpened() {
            Log.d(TAG, "onClipFileOpened");
            this.clipFileOpened = true;
            // Opening a clip file drops the fullscreen flag, so the next refresh treats a running
            // camera as not fullscreen.
            if (fullscreenCameraRunning) {
                fullscreenCameraRunning = false;
            }
            refreshControls();
        }

        /**
         * Controls refresh first; then the offset from the base time is saved, the timer pauses,
         * and the paused text replaces the time until the next tick.
         */
        void onClipPaused() {
            Log.d(TAG, "onClipPaused");
            refreshControls();
            // keep the processing time
            pausedElapsedMillis = clipTimer.getBaseTime() - SystemClock.elapsedRealtime();
            // pause the timer
            clipTimer.pause();
            clipTimeText.setText(app.config.StringRes.clip_paused);
        }

        void onClipPrepared(boolean readOnly) {
            Log.d(TAG, "onClipPrepared");
            // readOnly true gives clipReadOnly true and clipFileOpened false, and false gives the
            // reverse.
            clipReadOnly = readOnly;
            clipFileOpened = !readOnly;
            refreshControls();
            // performClick runs whichever listener refreshControls has just assigned, so that
            // refresh must come before this click.
            if (fullscreenEnabled) {
                fullscreenButton.performClick();
            }
            setToolbarVisible(true, false);
            clipTimeText.setVisibility(VISIBLE);
            // The time label is reset to zero hours, minutes and seconds before any tick arrives.
            clipTimeText.setText(AndroidUtils.formatTime(0, 0, 0));
            updateClipPanel();
        }

        void onClipResumed() {
            Log.d(TAG, "onClipResumed");
            refreshControls();
            // Adding the negative offset saved in onClipPaused moves the base back, so counting
            // continues from the paused value.
            clipTimer.setBaseTime(SystemClock.elapsedRealtime() + pausedElapsedMillis);
            clipTimer.start();
        }

        void onClipStarted() {
            Log.d(TAG, "onClipStarted");
            refreshControls();
            // A base time of now makes the count start from zero.
            clipTimer.setBaseTime(SystemClock.elapsedRealtime());
            clipTimer.start();
            clipTimeText.setVisibility(VISIBLE);
        }

        void onClipStopped() {
            Log.d(TAG, "onClipStopped");
            recordButton.setVisibility(GONE);
            clipTimeText.setVisibility(GONE);
            clipTimer.stop();
            // The saved offset is cleared so a later resume cannot carry time over from this clip.
            pausedElapsedMillis = 0;
            setToolbarVisible(false, true);
        }

        /**
         * A running camera is stopped through onPrevPage and marked for restart; an unlocked
         * annotation session is finished and marked for resume.
         */
        void onViewPaused() {
            Log.d(TAG, "onViewPaused...");
            if (cameraRunning) {
                actionListener.onPrevPage();
                resumeCameraPending = true;
            } else {
                resumeCameraPending = false;
            }

            if (isAnnotationMode() && !isToolLocked()) {
                actionListener.onFinish();
                resumeClipPending = true;
            } else {
                resumeClipPending = false;
            }
        }

        /**
         * Controls refresh first. A camera marked for restart is asked to start again on the last
         * active side, but only if it is not already running again.
         */
        void onViewResumed() {
            Log.d(TAG, "onViewResumed...");
            refreshControls();
            if (resumeCameraPending) {
                if (!cameraRunning) {
                    int facing = frontCameraActive ? MXCamerasUtil.getFrontCameraId()
                            : MXCamerasUtil.getBackCameraId();
                    // Unlike switchCameraListener, the choice here uses the fullscreen flag rather
                    // than clipFileOpened.
                    if (!fullscreenCameraRunning && preferSecondaryCamera) {
                        actionListener
                                .onAnnotationUpdated(VideoCamera.Facing
                                        .values()[facing]);
                    } else {
                        actionListener
                                .onAnnotationAdded(VideoCamera.Facing
                                        .values()[facing]);
                    }
                }
                resumeCameraPending = false;
            }

            // The resume runs once and only undoes when undo is possible and annotation mode is
            // active again.
            if (resumeClipPending) {
                if (actionListener.canUndo() && isAnnotationMode()) {
                    actionListener.onUndo();
                }
                resumeClipPending = false;
            }

        }

        void setFullscreen(boolean fullscreen) {
            this.fullscreenEnabled = fullscreen;
            refreshControls();
        }

        /**
         * Attached means the camera view is currently a child of the fullscreen container.
         */
        private boolean isCameraAttached() {
            return cameraView != null && cameraView.getParent() != null;
        }

        /**
         * More than one camera is needed before a switch button is offered.
         */
        private boolean hasMultipleCameras() {
            return MXCamerasUtil.getCameraCount() > 1;
        }

        void setPreferSecondaryCamera(boolean preferSecondaryCamera) {
            this.preferSecondaryCamera = preferSecondaryCamera;
        }
    }

    /**
     * View-only mode or an expanded panel always says no. Otherwise the answer is yes when any one
     * of these buttons exists and is enabled.
     */
    @Override
    protected boolean canShowDrawingPanel() {
        if (isViewOnly()) {
            return false;
        } else if (isPanelExpanded()) {
            return false;
        } else if (backButton != null && backButton.isEnabled()) {
            return true;
        } else if (annotationButton != null && annotationButton.isEnabled()) {
            return true;
        } else if (expandIcon != null && expandIcon.isEnabled()) {
            return true;
        } else if (signButton != null && signButton.isEnabled()) {
            return true;
        } else if (clipButton != null && clipButton.isEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    protected void refreshLayout() {
        super.refreshLayout();
        // In selection mode the pagination view follows the controls panel's visibility, or is
        // always visible while fullscreenView is set.
        if(paginationView != null && actionListener != null && actionListener.isSelectionMode()) {
            paginationView.setVisibility(
                    fullscreenView != null ? VISIBLE : controlsPanel.getVisibility());
        }
    }

    /**
     * Child 1 of the flipper is the clip panel. This casts drawingPanel without a null check, so
     * drawingPanel must be set when it is called.
     */
    public boolean isClipShowing() {
        return ((android.widget.ViewFlipper) drawingPanel).getDisplayedChild() == 1;
    }

    /**
     * The flipper moves to the clip child before onClipPrepared so that its refreshControls passes
     * the isClipShowing check.
     */
    public void showClipActionPanel(boolean readOnly) {
        Log.d(TAG, "showClipActionPanel...");
        if (clipPanel != null) {
            clipPanel.setVisibility(GONE);
        }
        if (drawingPanel != null) {
            ((android.widget.ViewFlipper) drawingPanel).setDisplayedChild(1);
            drawingPanel.setVisibility(VISIBLE);
        }
        clipController.onClipPrepared(readOnly);
    }

    /**
     * Only visibility changes; the displayed child stays as it was, so isClipShowing can still
     * return true.
     */
    public void hideClipFlipper() {
        if (drawingPanel != null) {
            drawingPanel.setVisibility(GONE);
        }
    }

    /**
     * The button is always disabled here, even when it is shown; setEditEnabled is what enables
     * it.
     */
    public void setAnnotationButtonVisible(boolean visible) {
        if (annotationButton != null) {
            annotationButton.setVisibility(visible ? VISIBLE : GONE);
            annotationButton.setEnabled(false);
        }
        if (visible) {
            super.onAnnotationButtonShown();
        }
    }

    /**
     * Shows the clip panel too. The back button is dereferenced without a check, so it must exist
     * whenever a clip panel does.
     */
    public void setCloseButtonEnabled(boolean enabled) {
        if(clipPanel != null) {
            clipPanel.setVisibility(VISIBLE);
            backButton.setEnabled(enabled);
        }
    }

    public void setPageRecButtonEnabled(boolean enabled) {
        // Below API 21 the clip button is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "showPageRecButton: clip disabled for 4.x!");
            return;
        }
        // check entitlement
        boolean hasEntitlement = AppContext.getInstance().getCapabilities() != null
                ? AppContext.getInstance().getCapabilities().isRecordEnabled() : true;
        // No front-camera check is made here, so this result replaces the one computed in
        // onFinishInflate.
        if (clipButton != null) {
            clipButton.setEnabled(enabled && hasEntitlement);
        }
    }

    /**
     * Set whether to show the sign button
     */
    public void setSignButtonVisible(boolean visible) {
        boolean containsSignFeature = AppContext.getInstance().getCapabilities() != null
                ? AppContext.getInstance().getCapabilities().isSignEnabled() : true;
        if (signButton != null) {
            // Shown only when both requested and allowed by the sign capability, which counts as
            // allowed when no capabilities object exists.
            signButton.setVisibility(visible && containsSignFeature ? VISIBLE : GONE);
        }
    }

    /**
     * Set whether to show the clip container
     */
    public void setClipContainerVisible(boolean visible) {
        if (clipContainer != null) {
            clipContainer.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Set whether to show the pagination view
     */
    public void setPaginationVisible(boolean show) {
        // The change applies only when the controls panel is visible or the AnnotationManager
        // toolbar is not VISIBLE; otherwise it is logged and the pagination view is left as it is.
        if(controlsPanel.getVisibility() == VISIBLE || (AnnotationManager.getInstance()
                .getToolbarVisibility() != View.VISIBLE)) {
            if(paginationView != null) {
                paginationView.setVisibility(show ? VISIBLE : GONE);
            }
        } else {
            Log.w(TAG, "showPaginationView: main toolbar is not visible");
        }
    }

    @Override
    public void enterAnnotationMode() {
        // super runs first, so the refresh inside onClipStarted sees the mode it has set.
        super.enterAnnotationMode();
        if (clipPanel != null) {
            clipPanel.setVisibility(GONE);
        }
        if (drawingPanel != null) {
            ((android.widget.ViewFlipper) drawingPanel).setDisplayedChild(1);
            drawingPanel.setVisibility(VISIBLE);
        }
        // Entering annotation mode starts the clip timer from zero rather than preparing a clip.
        clipController.onClipStarted();
    }

    @Override
    public void exitAnnotationMode() {
        super.exitAnnotationMode();
        if (clipPanel != null) {
            clipPanel.setVisibility(VISIBLE);
        }
        // Flipping back to child 0 makes isClipShowing false, so later refreshControls calls do
        // nothing until the clip child is shown again.
        if (drawingPanel != null) {
            ((android.widget.ViewFlipper) drawingPanel).setDisplayedChild(0);
        }
        clipController.onClipStopped();
    }

    @Override
    public void onClick(View view) {
        // Each id this class owns gets its own handler, guarded by a null check on actionListener.
        // Any other id, including the annotate button, goes to the superclass.
        int id = view.getId();
        if(id == IdRes.btn_back) {
            onCloseClick(view);
        } else if(id == IdRes.btn_clip) {
            dispatchPanelAction(view);
        } else if(id == IdRes.btn_sign) {
            onSignClick(view);
        } else if(id == IdRes.btn_previous_page) {
            if(actionListener != null) {
                actionListener.onHideOverlay();
            }
        } else if(id == IdRes.btn_next_page) {
            if(actionListener != null) {
                actionListener.onZoomOut();
            }
        } else if(id == IdRes.pagination_view) {
            if(actionListener != null) {
                actionListener.onBeforeFinish();
            }
        } else if(id == IdRes.btn_first_action) {
            if(actionListener != null) {
                actionListener.onStopDrawing();
            }
        } else if(id == IdRes.btn_second_action) {
            if(actionListener != null) {
                actionListener.onNextPage();
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Update next sign button text
     */
    public void setNextSignButtonText(int stringId) {
        if(nextSignButton != null) {
            nextSignButton.setText(stringId);
        }
    }

    /**
     * Get next sign button text
     *
     * @return <code>String</code> for this next sign button's text.
     */
    public String getNextSignButtonText() {
        return nextSignButton != null ?
                nextSignButton.getText().toString() : null;
    }

    /**
     * Update paging information.
     *
     * @param currentPage the current page index
     * @param pageCount   the number of pages
     */
    public void updatePageNavigation(int currentPage, int pageCount) {
        if(previousPageButton != null) {
            previousPageButton.setVisibility(currentPage > 0 ? VISIBLE : GONE);
        }

        if(nextPageButton != null) {
            nextPageButton.setVisibility(currentPage >= pageCount - 1 ? GONE : VISIBLE);
        }
    }

    /**
     * Pause and resume reach the controller only while the clip child is displayed.
     */
    public void pauseClipView() {
        if(isClipShowing()) {
            clipController.onViewPaused();
        }
    }

    public void resumeClipView() {
        if(isClipShowing()) {
            clipController.onViewResumed();
        }
    }

    /**
     * Refreshes the clip panel when any drawing-panel button is usable, and collapses the main
     * panel otherwise.
     */
    public void refreshActionPanel() {
        if (canShowDrawingPanel()) {
            updateClipPanel();
        } else {
            hideActionPanel();
        }
    }

    public void hideActionPanel() {
        if (isMainPanelVisible()) {
            updatePanelState(false);
        }
    }

    /**
     * Update the comments count view.
     *
     * @param count the comment count
     */
    public void setCommentsCount(int count) {
        if(commentsCountView != null) {
            if(count == 0) {
                commentsCountView.setText("");
                commentsCountView.setVisibility(GONE);
            } else {
                commentsCountView.setVisibility(VISIBLE);
                if(count > 99) {
                    commentsCountView.setText("...");
                } else {
                    commentsCountView.setText(String.valueOf(count));
                }
            }
        }
    }


    @Override
    public void updateLaserPointer(boolean enabled, boolean visible) {
        Log.d(TAG, "showPageAnnotationButton, {}, {}", enabled, visible);

        super.updateLaserPointer(enabled, visible);

        // The controller treats annotation as enabled only while the listener is not drawing;
        // actionListener must be set here.
        clipController.onAnnotationChanged(enabled && !actionListener.isDrawing(),
                visible);
    }

    /**
     * A preview started here is not fullscreen, so it clears the controller's fullscreen flag.
     */
    public void startCameraPreview() {

        clipController.onCameraStarted(false);
    }

    public void stopCameraPreview() {

        clipController.onCameraStopped(false);
    }

    public void startFullscreenCamera(int facing) {
        clipController.startFullscreenCamera(facing);
    }

    public void stopFullscreenCamera(boolean needPause) {
        clipController.stopFullscreenCamera(needPause);
    }

    public void notifyClipFileOpened() {
        clipController.onClipFileOpened();
    }

    @Override
    public void lockTools() {
        // Locking tools also pauses the clip timer and keeps its offset; unlockTools resumes from
        // that offset.
        super.lockTools();
        clipController.onClipPaused();
    }

    @Override
    public void unlockTools() {
        super.unlockTools();
        clipController.onClipResumed();
    }

    /**
     * Returns null until a fullscreen camera has been started once; after a stop the same,
     * detached view is still returned.
     */
    public CameraView getCameraView() {
        return clipController.cameraView;
    }

    public View getSignButton() {
        return signButton;
    }

    /**
     * Unlike setSignButtonVisible, this skips the capability check and needs the sign button to
     * exist.
     */
    public void setSignButtonHidden(boolean hidden) {
        signButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    public boolean hasFloatingCamera() {
        return fullscreenView != null;
    }

    public void setFloatingCameraEnabled(boolean enabled) {
        clipController.setPreferSecondaryCamera(enabled);
    }

    public void setOnRecordStatusListener(PageSelectionListener listener) {
        this.recordStatusListener = listener;
    }

    public void setVideoClipEnabled(boolean enabled) {
        clipController.setFullscreen(enabled);
    }

    /**
     * Enabling posts message 1 with a 2000 ms delay, and disabling removes any such message still
     * pending. Each enable adds another posting.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        super.onEnabledChanged(enabled);

        if (!enabled) {
            if (uiHandler != null) {
                uiHandler.removeMessages(1);
            }
        } else {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessageDelayed(1, 2000L);
            }
        }
    }

    /**
     * The layout params must be margin params; only the bottom margin, in pixels, is set, and the
     * other three are reset to zero.
     */
    public void updatePaginationView(String text, boolean visible, int margin) {
        if(paginationView != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paginationView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, margin);
            paginationView.setText(text);
            paginationView.setControlsVisible(visible);
        }
    }

    /**
     * This and the next methods down to hideActions are aliases that call the methods named in
     * their bodies.
     */
    public boolean isClipPanelShowing() {
        return isClipShowing();
    }

    public void hideClipPanel() {
        hideClipFlipper();
    }

    public void setClipEnabled(boolean enabled) {
        setVideoClipEnabled(enabled);
    }

    /** The page counter ("2 of 5"), its arrows shown when there is more than one page, above margin. */
    public void setPageTitle(String text, boolean controlsVisible, int margin) {
        updatePaginationView(text, controlsVisible, margin);
    }

    /**
     * Does the same as setPageTitle.
     */
    public void updatePagination(String text, boolean controlsVisible, int margin) {
        updatePaginationView(text, controlsVisible, margin);
    }

    /** The text style controls follow the tool now selected. */
    public void updateTextStyleView() {
        refreshToolSelection();
    }

    public void setActionsEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void setActionsVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void hideActions() {
        hideActionPanel();
    }

    public void showAnnotationTools() {
        // Entering annotation mode also flips to the clip child and starts the clip timer.
        enterAnnotationMode();
        // the tool list opens with the last tool picked (expandToolPanel expands a picked tool only)
        setSelectedTool(0, false);
    }

    /** Signing: the clip tools give way to the sign button. */
    public void enterSignMode() {
        // Only the flipper's visibility changes, so the clip child can remain the displayed one.
        hideClipFlipper();
        setSignButtonVisible(true);
    }

    /**
     * Back (or home) first closes an open tool list, then leaves annotating; true when it was used
     * so, false when the screen may go back.
     */
    public boolean handleBackOrHomePressed() {
        if (isToolPanelVisible()) {
            closeToolPanel();
            return true;
        }
        if (isAnnotationMode()) {
            // Leaving annotation mode here also stops the clip timer and hides the record button
            // and time label.
            exitAnnotationMode();
            return true;
        }
        return false;
    }

    public void dismissPopups() {
        hideSecondaryPanel();
        if (isToolPanelVisible()) {
            closeToolPanel();
        }
    }

    /**
     * After the layout request, the action panel is refreshed and may collapse if no drawing
     * button is usable.
     */
    public void updateLayout() {
        requestLayout();
        refreshActionPanel();
    }

    public void onPause() {
        pauseClipView();
    }

    public void onResume() {
        resumeClipView();
    }

    public void resetTools() {
        refreshActiveTools();
    }

    public void hideTools() {
        hideAllPanels();
    }

    /**
     * The choice is made from the main panel's current visibility: all panels hide if it is shown,
     * and show otherwise.
     */
    public void toggleVisibility() {
        if (isMainPanelVisible()) {
            hideAllPanels();
        } else {
            showAllPanels();
        }
    }

    public void setAnnotationMode(int mode) {
        // The mode is stored in the shared AnnotationManager before the action panel is refreshed.
        AnnotationManager.getInstance().setMode(mode);
        refreshActionPanel();
    }

    public void toggleActionPanel() {
        // Always passes false, whatever the panel's current state, so it acts the same as
        // hideActionPanel without its visibility check.
        updatePanelState(false);
    }

    public void expandActionPanel() {
        updatePanelState(true);
    }

    public void collapsePanel() {
        hideActionPanel();
    }

    public boolean isPageRecButtonForced() {
        return pageRecButtonForced;
    }

    /** The annotate (edit) button works only when the page can be edited; animate fades it. */
    public void setEditEnabled(boolean enabled, boolean animate) {
        if (annotationButton == null) {
            return;
        }
        annotationButton.setEnabled(enabled);
        // A disabled button is dimmed to 0.4 alpha; the animated path uses the view's default
        // animator duration.
        float alpha = enabled ? 1f : 0.4f;
        if (animate) {
            annotationButton.animate().alpha(alpha);
        } else {
            annotationButton.setAlpha(alpha);
        }
    }

    /** Comments can be added from the panel (its comments badge is live). */
    public void setCommentEnabled(boolean enabled) {
        if (commentsCountView != null) {
            commentsCountView.setEnabled(enabled);
        }
    }

    /** The more (options) entry is offered. */
    public void setMoreEnabled(boolean enabled) {
    }
}

/*
 * Shows a quick link's web page in an embedded WebView and lets the user clip a chosen area or the
 * whole page to an image, then save it to a chat. The page load in onCreate, the WebView clients
 * installed by configureWebView, and the activity callbacks all share fields such as linkData,
 * chatId, the clip paths and the file-chooser callbacks. Clip mode goes from toggleClipMode to the
 * ClipOverlay selection, then showClipPopup, then onClick, captureWebViewBitmap and saveClip; the
 * route out depends on chatId and action. Site camera, microphone and location requests pass one
 * at a time through a main-thread queue before being granted.
 */
package com.belrazo.mepsdk.quicklink;

import permission.ChatController;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.ChatListAdapter;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import format.NameFormatter;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.ClipOverlay;
import com.belrazo.binder.ui.webclip.MXClipWebView;
import com.belrazo.mepsdk.share.SelectChatActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import app.model.UserBinder;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.config.ColorRes;

import app.core.AppContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import flows.ActionsState;

import app.util.CameraUtils;
import app.util.SnackbarUtils;
import app.util.DownloadHelper;
import com.belrazo.mepwl.login.SignupPresenter;
import util.TempFiles;
import util.RotationObserver;
import app.util.LogoGenerator;

import config.AppConfig;
import theme.ThemeColors;
import color.ColorUtils;
import dialog.AlertDialogBuilder;
import files.FileNameUtil;
import app.config.FeatureFlags;
import parcel.ParcelUtils;
import base.BaseActivity;

public class QuickLinkBrowser extends BaseActivity implements ClipOverlay.OnRectSelectedListener, View.OnClickListener, QuickLinkView {
    private static final String TAG = "QuickLinkBrowser";
    /**
     * Handler message code that tells permissionHandler to run the request at the head of
     * permissionQueue.
     */
    private static final int MSG_CHECK_NEXT_PERMISSION = 10000;

    /**
     * Created at the end of onCreate and set to null in onDestroy, so every use is guarded by a
     * null check.
     */
    private QuickLinkPresenter linkPresenter;
    /**
     * Paths written by saveClip and read later, either in the welcome-dialog callback or in
     * onActivityResult after a chat is picked.
     */
    private String clipFilePath;
    private String thumbFilePath;
    /**
     * When empty, saveClip sends the user to chat selection; when set, the clip goes straight to
     * this chat or back to the caller.
     */
    private String chatId;
    private String action;
    private MXClipWebView webView;
    /**
     * fileChooserCallback is the page's chooser callback waiting on the chooser activity's result;
     * pendingChooserCallback holds it while runtime permission is asked, so a denial can answer it
     * with null.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private ValueCallback<Uri[]> pendingChooserCallback;
    private ChatController<AppCompatActivity> permissionHelper;
    private MaterialToolbar toolbar;
    private TextView hostText;
    private LinearProgressIndicator progressBar;
    private View menuActionView;
    private ListPopupWindow overflowMenu;
    private ConstraintLayout rootLayout;
    //web clip
    private PopupWindow clipPopup;
    /**
     * Selection overlay added over the web container while clipping; null when clip mode is off.
     */
    private ClipOverlay clipView;
    private FrameLayout container;
    /**
     * Rectangle last passed to showClipPopup; onClick crops the captured page to it.
     */
    private Rect clipBounds;

    /**
     * Camera output target for the file chooser; its existence after the chooser returns decides
     * whether a photo was taken.
     */
    private File pictureFile = TempFiles.createTempFile("browser_picture");
    private ActionsState linkData;
    private Attachment binderFolder;

    //clip mode flag
    private boolean clipping = false;

    /**
     * Ends clip mode by dismissing the popup, removing the overlay from the container and clearing
     * the flag, then re-evaluates orientation so rotation can unlock again.
     */
    private void clearClipView() {
        if (clipPopup != null && clipPopup.isShowing()) {
            clipPopup.dismiss();
        }

        if (clipView != null) {
            container.removeView(clipView);
            clipView = null;
        }
        clipping = false;
        updateScreenOrientation();
    }

    /**
     * 下载任务
     */
    private void startDownload(String contentType, String url, int id) {
        // Despite its name, mimeType holds a file extension; for example, "application/pdf"
        // becomes "pdf", and the file name is the sanitized URL plus ".pdf". An unknown type
        // yields an empty result and no extension is added.
        String mimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        StringBuffer fileName = new StringBuffer();
        fileName.append(FileNameUtil.sanitizeName(url));
        if (!TextUtils.isEmpty(mimeType)) {
            fileName.append('.');
            fileName.append(mimeType);
        }
        Log.d(TAG, "onDownloadStart: fileName={}", fileName);
        DownloadHelper.download2(this, Uri.parse(url), fileName.toString());
    }

    private void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The download starts only through the permission callback; without a permission helper
        // the request is dropped.
        if (permissionHelper != null) {
            permissionHelper.requestPermission(this, 20160, rid -> startDownload(mimetype, url, rid));
        }
    }

    private void goBackPage() {
        dismissOverflowMenu();
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * clearClipView already dismisses a showing popup, so the second check only matters if the
     * popup is shown again in between.
     */
    private void dismissClipOverlays() {
        clearClipView();
        if (clipPopup != null && clipPopup.isShowing()) {
            clipPopup.dismiss();
        }
    }

    private void toggleClipMode() {

        // A showing popup means a selection is done, so the menu item closes clip mode; otherwise
        // any old overlay is removed before a fresh one is added.
        if (clipPopup != null && clipPopup.isShowing()) {
            dismissClipOverlays();
        } else {
            clearClipView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            clipView = new ClipOverlay(this);
            container.addView(clipView, lp);
            clipView.setOnRectSelectedListener(QuickLinkBrowser.this);
            // The selectable area is limited to the WebView's own rectangle inside the container.
            Rect bounds = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
            clipView.setBounds(bounds);
            clipView.startSelection();

            clipping = true;
            // Clipping forces a locked orientation so the selected rectangle keeps matching the
            // page under it.
            updateScreenOrientation();
        }
    }


    private void goForwardPage() {
        dismissOverflowMenu();
        if (webView != null) {
            webView.goForward();
        }
    }


    private void shareLink() {
        dismissOverflowMenu();
        // The URL is handed to ActivityNavigator.openUri; this is the "open in browser" entry of
        // the overflow menu.
        if (!TextUtils.isEmpty(linkData.getUrl())) {
            ActivityNavigator.openUri(this, Uri.parse(linkData.getUrl()));
        }
    }

    private void shareAsFile() {
        BinderFile binderFile = new BinderFile();
        binderFile.setBinderId(linkData.getId());
        binderFile.setTitle(linkData.getTitle());
        // The BinderFile only gets an id and a title here, and its file name decides the isPhoto
        // flag passed to the presenter.
        boolean isPhoto = TextUtils.isEmpty(binderFile.getFileName());
        linkPresenter.shareFile("file", linkData.getTitle(),isPhoto, linkData.getId());
    }

    /**
     * FIFO of pending site permission requests. The head stays queued while its request is in
     * progress and is removed only by processNextPermission.
     */
    private Queue<Runnable> permissionQueue = new ArrayDeque<>(2);
    private Handler permissionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_NEXT_PERMISSION) {
                // peek, not poll: the running request stays at the head so queuePermissionRequest
                // sees a non-empty queue and does not start a second one.
                Runnable runnable = permissionQueue.peek();
                Log.d(TAG, "handleMessage: retrieve one handler {}", runnable);
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    };

    /**
     * Only the first request into an empty queue starts processing. For example, if camera and
     * location requests arrive together, the first posts the message and the second only waits;
     * when the first finishes, processNextPermission removes it and posts again for the second.
     */
    private void queuePermissionRequest(Runnable runnable) {
        permissionQueue.add(runnable);
        Log.d(TAG, "addPermissionToQueue: size={}", permissionQueue.size());
        if (permissionQueue.size() == 1) {
            permissionHandler.sendEmptyMessage(MSG_CHECK_NEXT_PERMISSION);
        }
    }

    private void showCleartextError(String description) {
        Log.d(TAG, "checkClearTextError: description={}", description);
        if (!TextUtils.isEmpty(description)) {
            // Only a cleartext-blocked load error gets a dialog; every other description is just
            // logged.
            if (description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
                AlertDialogBuilder builder = new AlertDialogBuilder(QuickLinkBrowser.this);
                String message = getResources().getString(StringRes.cleartext_error_message);
                builder.setTitle(StringRes.cleartext_error_title);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, QuickLinkBrowser::onCleartextDialogOk);
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    /**
     * Empty OK handler; the dialog is not cancelable, so this button is the only way to close it.
     */
    private static void onCleartextDialogOk(DialogInterface dlg, int which) {
    }

    private void reloadPage() {
        dismissOverflowMenu();
        if (webView != null) {
            webView.reload();
        }
    }

    private void saveClip(Bitmap bmImg) {
        // The date and time, formatted with the device's date flags and the year, become the file
        // names, so two clips saved in the same formatted minute share a name.
        int dateFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | AndroidUtils.getDateFormatFlags(this) | DateUtils.FORMAT_SHOW_YEAR;
        String clipName = DateUtils.formatDateTime(this, System.currentTimeMillis(), dateFlags);
        String clipPath = LogoGenerator.saveBitmap(bmImg, false, Bitmap.CompressFormat.JPEG, SignupPresenter.getFileForName(clipName));
        clipFilePath = clipPath;
        String thumbPath = LogoGenerator.saveThumbnail(bmImg, 0, SignupPresenter.getFileForName("Thumb_" + DateUtils.formatDateTime(this, System.currentTimeMillis(), dateFlags)));
        thumbFilePath = thumbPath;
        // On failure the bitmap is not recycled and the method stops before any save or
        // navigation.
        if (TextUtils.isEmpty(clipPath) || TextUtils.isEmpty(thumbFilePath)) {
            Log.e(TAG, "Can't process the bitmap for web clip.");
            Toast.makeText(QuickLinkBrowser.this, StringRes.web_clip_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The pixels are already written to disk, so the bitmap can be freed before routing; later
        // steps only use the paths.
        bmImg.recycle();
        if (!TextUtils.isEmpty(chatId)) {
            // Flow callers get the clip path back as the activity result instead of a chat upload.
            if ("com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW".equals(action)) {
                Intent intent = new Intent();
                intent.putExtra("web_clip_path", clipPath);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                if (linkPresenter != null) {
                    // The upload runs in the dialog's click callback, which reads the image size
                    // from the saved file.
                    AndroidUtils.showWelcomeIfNeeded(this, true, buildChatParams(), binderFolder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Pair<Integer, Integer> imgWH = SignupPresenter.getDimensions(clipFilePath);
                            linkPresenter.saveClipToBinder(null, binderFolder, clipFilePath, null, imgWH.first, imgWH.second, thumbFilePath, null);
                        }
                    });
                }
            }
        } else {
            // With no target chat, the user picks one; the result comes back to onActivityResult
            // under request code 100.
            selectChat();
        }
    }

    /**
     * Rotation is locked while clipping or when system auto-rotate is off. Otherwise phone layouts
     * are still locked and other layouts follow the sensor. The last branch skips
     * setRequestedOrientation when already locked.
     */
    private void updateScreenOrientation() {
        boolean isRotationOn = AndroidUtils.isAutoRotateOn(this);
        Log.d(TAG, "setScreenOrientation(), isRotationOn={}, mIsClipping={}", isRotationOn, clipping);
        if (!clipping && isRotationOn) {
            if (AndroidUtils.isPhoneLayout(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
    }

    /**
     * Called when a permission request finishes, granted or denied: it drops the finished head and
     * posts to run the next one, if any.
     */
    private void processNextPermission() {
        permissionQueue.poll();
        Log.d(TAG, "checkNextPermission: size={}", permissionQueue.size());
        if (!permissionQueue.isEmpty()) {
            permissionHandler.sendEmptyMessage(MSG_CHECK_NEXT_PERMISSION);
        }
    }
    /**
     * 浏览器基本设置
     */
    private void configureWebView() {
        // Must run before onCreate loads the URL so the clients and settings apply to the first
        // page.
        WebSettings settings = webView.getSettings();
        CookieManager.getInstance().setAcceptCookie(true);
        // HTTPS pages may not load HTTP subresources. Third-party cookies are
        // accepted so embedded sign-ins keep their session.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // File and content access are allowed, but file URLs may not read other files or other
        // origins.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Fixed at 100% so the system font size does not rescale page text.
        settings.setTextZoom(100);

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {


                updateTitleFromUrl();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                updateTitleFromUrl();
                // The bar is shown on every new page; onProgressChanged hides it again at 100.
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // From API 23 on, this overload reports errors; the legacy overload below handles
                // older versions, so each error is checked only once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                if (error == null) {
                    return;
                }

                if (!TextUtils.isEmpty(error.getDescription())) {
                    showCleartextError(error.getDescription().toString());
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Proxy credentials from the app config are supplied only when the challenging
                // host is the configured proxy; other hosts get default WebView handling.
                if (AppConfig.getInstance().getProxyConfig() != null && TextUtils.equals(AppConfig.getInstance().getProxyConfig().proxy, host)) {
                    handler.proceed(AppConfig.getInstance().getProxyConfig().name, AppConfig.getInstance().getProxyConfig().pass);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading, url={}, currUrl={}", url, view.getUrl());
                if (url == null) return false;
                // A same-URL request returns false so the WebView reloads it itself after the
                // cache is cleared.
                if (url.equalsIgnoreCase(view.getUrl())) {
                    // same page requested again: clear the cache and let the WebView load it
                    webView.clearCache(true);
                    return false;
                } else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    // Web schemes are loaded in this view and reported as handled; any other
                    // scheme goes to an external app.
                    view.loadUrl(url, null);
                    return true;
                }
                return handleExternalUrl(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    showCleartextError(description);
                }
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public Bitmap getDefaultVideoPoster() {
                Log.i("QuickLinkBrowser", "=======create a default bitmap, when get the default resource null on 8.0+=======");
                // Returns a blank 50 by 50 bitmap instead of null when the page has no video
                // poster.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            // Each grant helper first advances the permission queue, then grants the site's
            // request.
            private void grantGeolocation(GeolocationPermissions.Callback callback, String origin, int resultId) {
                processNextPermission();
                if (callback != null) {
                    callback.invoke(origin, true, false);
                }
            }

            private void grantAll(PermissionRequest request, int resultId) {
                processNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }

            private void grantVideo(PermissionRequest request, int resultId) {
                processNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            }

            private void grantAudio(PermissionRequest request, int resultId) {
                processNextPermission();
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }

            private void showGeolocationPrompt(GeolocationPermissions.Callback callback, String origin) {
                permissionHelper.requestPermission(QuickLinkBrowser.this, 20180, rid -> grantGeolocation(callback, origin, rid));
            }

            // Scans the requested resources and asks for the matching runtime permission: both
            // camera and microphone together, or only one of them. The grant callback then gives
            // the page exactly those resources.
            private void handlePermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                boolean isVideoRes = false, isAudioRes = false;
                for (String res : resources) {
                    switch (res) {
                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            isVideoRes = true;
                            break;
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            isAudioRes = true;
                            break;
                    }
                }
                Log.d(TAG, "onPermissionRequest: isVideoRes={}, isAudioRes={}", isVideoRes, isAudioRes);
                if (isVideoRes && isAudioRes) {
                    permissionHelper.requestPermission(QuickLinkBrowser.this, 20140, rid -> grantAll(request, rid));
                } else if (isVideoRes) {
                    permissionHelper.requestPermission(QuickLinkBrowser.this, 20210, rid -> grantVideo(request, rid));
                } else if (isAudioRes) {
                    permissionHelper.requestPermission(QuickLinkBrowser.this, 20190, rid -> grantAudio(request, rid));
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d(TAG, "onGeolocationPermissionsShowPrompt: ");
                // Other origins are refused at once without a prompt; the link's own origin is
                // queued.
                if (!isLinkOrigin(Uri.parse(origin))) {
                    callback.invoke(origin, false, false);
                } else if (Build.VERSION.SDK_INT >= 21) {
                    queuePermissionRequest(() -> showGeolocationPrompt(callback, origin));
                }
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest: ");
                // Requests with no resources are never queued. Only the link's own site is
                // granted; any other site the page navigates to is refused.
                if (!isLinkOrigin(request.getOrigin())) {
                    request.deny();
                } else if (Build.VERSION.SDK_INT >= 21 && request.getResources().length > 0) {
                    queuePermissionRequest(() -> handlePermissionRequest(request));
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden. Otherwise it shows the value, and is made visible
                // again if a page finished but loading continued.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                    if (progressBar.getVisibility() != View.VISIBLE)
                        progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true commits the app to answering filePathCallback later, with null on
                // denial, cancel or when a newer chooser replaces it.
                final int PERMISSION_REQUEST_CODE = 20210; // permission request code
                pendingChooserCallback = filePathCallback;
                permissionHelper.requestPermission(QuickLinkBrowser.this, PERMISSION_REQUEST_CODE, new ChatController.ResultCallback() {
                    @Override
                    public void onResult(int requestCode) {
                        pendingChooserCallback = null;
                        // Removes a photo from an earlier chooser so that its existence in
                        // onActivityResult means a new capture.
                        if (pictureFile.exists()){
                            pictureFile.delete();
                        }
                        // An earlier chooser still waiting is answered with null before the new
                        // one takes its place.
                        if (fileChooserCallback != null) {
                            fileChooserCallback.onReceiveValue(null);
                            fileChooserCallback = null;
                        }
                        fileChooserCallback = filePathCallback;
                        Intent galleryIntent = MXKtxKt.createFileChooserIntent(fileChooserParams);
                        Intent[] captureIntents = {CameraUtils.createImageCaptureIntent(pictureFile)};

                        // System chooser with the page's file picker as the main intent and a
                        // camera capture as an extra choice; the result arrives under request code
                        // 132.
                        Intent intent = new Intent(Intent.ACTION_CHOOSER);
                        intent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
                        intent.putExtra(Intent.EXTRA_TITLE, "Files");
                        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents);
                        startActivityForResult(intent, 132);
                    }
                });
                return true;
            }
        });
    }

    /** Whether a page's origin is the quick link's own site (scheme, host and port). */
    private boolean isLinkOrigin(Uri origin) {
        // Example: with a link using https on host h and no explicit port, an origin of https on
        // host h matches, while http on h or https on h with port 8443 does not. With no link URL,
        // every origin is refused.
        Uri link = linkData != null && linkData.getUrl() != null ? Uri.parse(linkData.getUrl()) : null;
        return link != null && link.getHost() != null && origin != null
                && link.getHost().equalsIgnoreCase(origin.getHost())
                && String.valueOf(link.getScheme()).equalsIgnoreCase(origin.getScheme())
                && link.getPort() == origin.getPort();
    }

    private UserBinder buildChatParams() {
        Room room = new Room();
        room.setId(chatId);
        return room.getUserBinder();
    }

    /**
     * Hands links that are not http, https or ftp to an external app.
     */
    private boolean handleExternalUrl(WebView webView, String url) {
        // Only reached for schemes other than http, https and ftp, so this check passes such URLs
        // through.
        if (url.startsWith("http") || url.startsWith("https") || url.startsWith("ftp")) {
            return false;
        }
        //start custom intent
        try {
            // Parses intent: and other custom-scheme URIs. Clearing the component and selector
            // leaves the system to resolve the target from the intent's action and data.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
        }
        // Always reports the URL as handled, so the WebView never tries to load it; parse and
        // no-app failures are only logged.
        return true;
    }

    public static Intent createIntent(Context context, ActionsState linkVO) {
        Intent intent = new Intent(context, QuickLinkBrowser.class);
        // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("data", linkVO);
        return intent;
    }

    private void selectChat() {
        Intent intent = SelectChatActivity.createIntent(this, true);
        startActivityForResult(intent, 100);
    }


    /**
     * Draws the full page height into one bitmap by scrolling the WebView one screen at a time and
     * drawing each slice clipped to its position, then restores the scroll.
     */
    private Bitmap captureWebViewBitmap(WebView webView) {
        int I_PREV_SCROLL = webView.getScrollY();
        //Might need to adjust here for the height value
        int totalHeight = (int) (webView.getContentHeight() * webView.getScale());
        if (totalHeight == 0) {
            totalHeight = AndroidUtils.getScreenSize(this)[0];
        }
        int totalWidth = webView.getWidth();
        if (totalWidth == 0) {
            totalWidth = AndroidUtils.getScreenSize(this)[1];
        }
        int pos = 0;
        // Slices go from the bottom up. Example: content 2500 px, view 1000 px: slices at 1500,
        // then 500, then dist drops to 500 below the view height, so the last slice is at 0 and
        // the loop ends.
        int dist = totalHeight;
        final int visibleHeight = webView.getHeight(); //height of webview control

        Bitmap bm = Bitmap.createBitmap(totalWidth, dist, Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bm);
        do {
            if (dist < visibleHeight) {
                pos = 0;// height < webview control
            } else {
                pos = dist - visibleHeight;// height > webview control
            }
            dist -= visibleHeight;
            bigcanvas.save();
            bigcanvas.clipRect(0, pos, totalWidth, pos + visibleHeight);
            webView.scrollTo(0, pos);
            webView.draw(bigcanvas);
            bigcanvas.restore();
        } while (pos > 0);

        webView.scrollTo(0, I_PREV_SCROLL);
        return bm;
    }


    private void showOverflowMenu(View anchor) {

        // Header row with back and forward buttons, enabled from the WebView history; disabled
        // buttons get the icon colour filter.
        View headerView = getLayoutInflater().inflate(LayoutRes.browser_menu_header, null);

        ImageButton backBtn = (ImageButton) headerView.findViewById(IdRes.btn_back);
        backBtn.setOnClickListener(QuickLinkBrowser.this);
        backBtn.setEnabled(webView.canGoBack());
        backBtn.setColorFilter(backBtn.isEnabled() ? null : ThemeColors.current().getIconColor());
        ImageButton forwardBtn = (ImageButton) headerView.findViewById(IdRes.btn_forward);
        forwardBtn.setOnClickListener(QuickLinkBrowser.this);
        forwardBtn.setEnabled(webView.canGoForward());
        forwardBtn.setColorFilter(forwardBtn.isEnabled() ? null : ThemeColors.current().getIconColor());

        overflowMenu = new ListPopupWindow(QuickLinkBrowser.this);

        overflowMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These ids are the ActionItem itemId values returned by
                // ActionItemAdapter.getItemId.
                if (id == 1000) {
                    shareLink();
                } else if (id == 1001) {
                    reloadPage();
                } else if (id == 1002) {
                    shareAsFile();
                    overflowMenu.dismiss();
                }

            }
        });

        overflowMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A new header is inflated for each show, so the old one is removed on dismiss to
                // avoid stacking headers.
                overflowMenu.getListView().removeHeaderView(headerView);
            }
        });

        List<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(StringRes.open_in_browser, 1000));
        items.add(new ActionItem(StringRes.refresh, 1001));

        // The save or update file entry, id 1002, is offered only when the link has a title. A
        // display flag of "true" selects the flagged labels.
        if (linkData != null && !TextUtils.isEmpty(linkData.getTitle())) {
            BinderFile binderFile = new BinderFile();
            binderFile.setBinderId(linkData.getId());
            binderFile.setTitle(linkData.getTitle());
            boolean isPhoto = TextUtils.isEmpty(binderFile.getFileName());
            boolean isGif = !TextUtils.isEmpty(linkData.getDisplayFlag()) && linkData.getDisplayFlag().equals("true");

            if (isPhoto) {
                items.add(new ActionItem((isGif) ? StringRes.save_file_flagged : StringRes.save_file, 1002));
            } else {
                items.add(new ActionItem(isGif ? StringRes.update_file_flagged : StringRes.update_file, 1002));
            }
        }

        overflowMenu.setAnchorView(anchor);
        overflowMenu.setContentWidth(ActivityNavigator.dpToPixels(this, 164f));
        // The height grows from 184 to 244 dp when the third row is present.
        if (linkData != null && !TextUtils.isEmpty(linkData.getTitle())) {
            overflowMenu.setHeight(ActivityNavigator.dpToPixels(this, 244f));
        } else {
            overflowMenu.setHeight(ActivityNavigator.dpToPixels(this, 184f));
        }
        overflowMenu.setDropDownGravity(Gravity.END);
        overflowMenu.setModal(true);
        overflowMenu.show();
        // ListPopupWindow creates its list view only in show(), so the header and adapter are
        // attached afterwards.
        overflowMenu.getListView().addHeaderView(headerView, null, true);
        BaseAdapter adapter = new ActionItemAdapter(items);
        overflowMenu.setAdapter(adapter);
    }

    /**
     * Shows the host of the current URL in the toolbar; an empty URL, an empty host or a URL that
     * java.net.URL cannot parse leaves the label unchanged.
     */
    private void updateTitleFromUrl() {
        if (webView != null) {
            String originUrl = webView.getUrl();
            if (!TextUtils.isEmpty(originUrl)) {
                try {
                    URL url = new URL(originUrl);
                    String host = url.getHost();

                    if (!TextUtils.isEmpty(host)) {
                        hostText.setText(host);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private void dismissOverflowMenu() {
        if (overflowMenu != null && overflowMenu.isShowing()) {
            overflowMenu.dismiss();
        }
    }

    /**
     * One overflow menu row: a string resource label and the id the item click listener checks.
     */
    public class ActionItem {
        int labelRes;
        int itemId;

        public ActionItem(int labelRes, int itemId) {
            this.labelRes = labelRes;
            this.itemId = itemId;
        }
    }

    private class ActionItemAdapter extends BaseAdapter {

        private List<ActionItem> items;

        public ActionItemAdapter(List<ActionItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView with its cached label holder, inflating a row only when none is
            // given.
            ItemViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ItemViewHolder();
                convertView = getLayoutInflater().inflate(LayoutRes.browser_menu_item, null);
                viewHolder.label = convertView.findViewById(IdRes.tv_menu_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            if (viewHolder.label != null) {
                viewHolder.label.setText(items.get(position).labelRes);
            }

            return convertView;
        }

        private class ItemViewHolder {
            TextView label;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is set before the views exist, and the permission helper is created before
        // configureWebView, whose callbacks use it.
        super.setContentView(LayoutRes.activity_quick_link_browser);
        updateScreenOrientation();
        permissionHelper = ChatController.create(this);
        rootLayout = findViewById(IdRes.root_layout);
        toolbar = findViewById(IdRes.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(ResourceIds.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        hostText = findViewById(IdRes.tv_host);
        progressBar = findViewById(IdRes.progress_bar);
        container = findViewById(IdRes.web_container);
        webView = findViewById(IdRes.clip_web_view);
        configureWebView();

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getStringExtra("action");
            // The optional target folder, chat id and link data are all read before any load,
            // since later clip and share paths depend on them.
            BinderFolderVO vo = ParcelUtils.unwrap(intent.getParcelableExtra("folder"));
            if (vo != null) {
                binderFolder = vo.toBinderFolder();
            }
            chatId = intent.getStringExtra("chatId");
            linkData = intent.getParcelableExtra("data");
            String jwt = intent.getStringExtra("jwt");
            Log.i(TAG, "onCreate: link={}", linkData);
            if (linkData != null && !TextUtils.isEmpty(linkData.getUrl())) {
                setTitle(linkData.getUrl());
                // With a token, the page is loaded fresh by POST with the body "t=" plus the token
                // as UTF-8 bytes; without one, a plain GET is used.
                if (!TextUtils.isEmpty(jwt)) {
                    webView.clearCache(true);
                    String temp = String.format("t=%s", jwt);
                    webView.postUrl(linkData.getUrl(), temp.getBytes(StandardCharsets.UTF_8));
                } else {
                    webView.loadUrl(linkData.getUrl());
                }
            }
        }
        //for file
        linkPresenter = new BinderLoader();
        linkPresenter.setChatId(chatId);
        linkPresenter.attachView(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.menu_quick_link_browser, menu);
        MenuItem clipMode = menu.findItem(IdRes.menu_clip);
        // The clip item is shown only with a session, web clipping enabled and link type 0;
        // without a session, the menu's default visibility is kept.
        if (AppContext.getInstance().getSession() != null) {
            clipMode.setVisible(FeatureFlags.isWebClipEnabled() && linkData != null && linkData.getType() == 0);
        }
        MenuItem menuItem = menu.findItem(IdRes.menu_more);
        // The "more" item uses a custom action view, so its click opens the overflow popup here
        // rather than through onOptionsItemSelected.
        menuActionView = menuItem.getActionView();
        if (menuActionView != null) {
            menuActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOverflowMenu(v);
                }

            });
        }
        return true;
    }

    @Override
    public void showRetrySnackbar(Room chat) {

        Snackbar snackbar = Snackbar.make(findViewById(IdRes.snackbar_container), StringRes.clip_saved, Snackbar.LENGTH_LONG)
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                    }
                });

        // The View action is added only when the clip went to a chat picked in this screen; it
        // selects that room and closes the browser.
        if (TextUtils.isEmpty(chatId) && chat != null) {
            snackbar.setActionTextColor(ColorUtils.getColor(this, ColorRes.snackbarActionColor, 0));
            snackbar.setAction(StringRes.action_view, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (linkPresenter != null) {
                        linkPresenter.selectRoom(chat.getId());
                    }
                    finish();
                }
            });
        }

        snackbar.show();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        if (linkPresenter != null) {
            linkPresenter.destroy();
            linkPresenter = null;
        }
        // Removes queued permission messages so no request runs after the activity is gone.
        if (permissionHandler != null) {
            permissionHandler.removeCallbacksAndMessages(null);
        }
        ChatListAdapter.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        // Popups still showing are dismissed before the window goes away, and the presenter is
        // detached from the view.
        if (clipPopup != null && clipPopup.isShowing()) {
            clipPopup.dismiss();
        }
        if (overflowMenu != null && overflowMenu.isShowing()) {
            overflowMenu.dismiss();
        }
        if (linkPresenter != null) {
            linkPresenter.detach();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void dismissPopup() {
        if (clipPopup != null && clipPopup.isShowing()) {
            clipPopup.dismiss();
        }
    }

    /**
     * Receives the selected rectangle and shows the snap area, snap page and cancel buttons
     * centred above it.
     */
    @Override
    public void showClipPopup(Rect bounds) {
        clipBounds = bounds;
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(LayoutRes.clip_popup, null);
        clipPopup = new PopupWindow(this);
        clipPopup.setContentView(view);
        clipPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        clipPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        clipPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        clipPopup.setOutsideTouchable(false);
        clipPopup.setFocusable(false);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Example: bounds from 100 to 500 and a 200 px popup give xPos (600 − 200) / 2 = 200. yPos
        // sits half a handle above the top edge but is clamped to at least half the popup height.
        int xPos = (bounds.right + bounds.left - view.getMeasuredWidth()) / 2;
        int yPos = bounds.top - clipView.handleSize / 2;
        int h2 = view.getMeasuredHeight() / 2;
        yPos = (yPos < h2) ? h2 : yPos;
        clipPopup.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, xPos, yPos);

        view.findViewById(IdRes.btn_snap_area).setOnClickListener(QuickLinkBrowser.this);
        view.findViewById(IdRes.btn_snap_page).setOnClickListener(QuickLinkBrowser.this);
        view.findViewById(IdRes.btn_clip_cancel).setOnClickListener(QuickLinkBrowser.this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch (requestCode) {
            // Result of selectChat: the clip saved earlier by saveClip is uploaded to the chosen
            // chat, using the stored paths and the file's dimensions.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    if (imageReturnedIntent != null) {
                        UserBinderVO chatVO = ParcelUtils.unwrap(imageReturnedIntent.getParcelableExtra("data"));
                        if (chatVO != null) {
                            if (linkPresenter != null) {
                                Pair<Integer, Integer> imgWH = SignupPresenter.getDimensions(clipFilePath);
                                linkPresenter.saveClipToBinder(chatVO.toUserBinder(), binderFolder, clipFilePath, null, imgWH.first, imgWH.second, thumbFilePath, null);
                            }
                        }
                    }
                }
                break;
            // Chooser result: a cancel answers null; OK prefers a new camera photo over the picked
            // content URI.
            case 132:
                if (fileChooserCallback != null) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        fileChooserCallback.onReceiveValue(null);
                    } else if (resultCode == Activity.RESULT_OK) {
                        if (pictureFile.exists()) {
                            fileChooserCallback.onReceiveValue(new Uri[]{Uri.fromFile(pictureFile)});
                        } else {
                            fileChooserCallback.onReceiveValue(new Uri[]{imageReturnedIntent.getData()});
                        }
                    }
                    // Cleared after answering so a later chooser does not reuse a callback already
                    // answered.
                    fileChooserCallback = null;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back first walks the page history and closes the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == IdRes.btn_snap_area) {
            Log.d(TAG, "Snap Area");
            Bitmap img = captureWebViewBitmap(webView);
            // Converts the overlay rectangle to page coordinates and handles a reversed drag.
            // Example: left 400, right 100 means the crop starts at 100. Top adds the current
            // scroll.
            int left = clipBounds.left - webView.getLeft();
            int top = clipBounds.top + webView.getScrollY();
            if (clipBounds.left > clipBounds.right) {
                left = clipBounds.right - webView.getLeft();
            }
            if (clipBounds.top > clipBounds.bottom) {
                top = clipBounds.bottom + webView.getScrollY();
            }
            Bitmap bmImage = null;
            try {
                bmImage = Bitmap.createBitmap(img, left, top, Math.abs(clipBounds.width()), Math.abs(clipBounds.height()));
            } catch (IllegalArgumentException exception) {
                Log.d(TAG, "onClick: error={}", exception.getMessage());
                bmImage = Bitmap.createBitmap(Math.abs(clipBounds.width()), Math.abs(clipBounds.height()), Bitmap.Config.ARGB_8888);
                bmImage.eraseColor(Color.WHITE);
            }
            if (bmImage != null) {
                Log.d(TAG, "onClick: save bitmap");
                saveClip(bmImage);
            }
            if (img != null) {
                Log.d(TAG, "onClick: recycle source image");
                // The full capture is freed after cropping; with a snap page, saveClip frees it
                // itself.
                img.recycle();
            }
            dismissClipOverlays();
        } else if (id == IdRes.btn_snap_page) {
            Log.d(TAG, "Snap Page");
            Bitmap img = captureWebViewBitmap(webView);
            if (img != null) {
                saveClip(img);
            }
            dismissClipOverlays();
        } else if (id == IdRes.btn_clip_cancel) {
            dismissClipOverlays();
        } else if (id == IdRes.btn_back) {
            goBackPage();
        } else if (id == IdRes.btn_forward) {
            goForwardPage();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdRes.menu_clip) {
            toggleClipMode();
        }
        // Clip toggling still passes the item to super, which handles the other menu items.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
        }
        // An empty result array counts as granted. On any denial the queue moves on and a file
        // chooser waiting on permission is answered with null.
        boolean grant = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                grant = false;
                break;
            }
        }
        if (!grant) {
            processNextPermission();
            if (pendingChooserCallback != null) {
                pendingChooserCallback.onReceiveValue(null);
                pendingChooserCallback = null;
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The rotation observer runs only while the activity is started and re-evaluates
        // orientation when the system setting changes.
        rotationObserver.register(getContentResolver());
    }

    @Override
    protected void onStop() {
        super.onStop();
        rotationObserver.unregister(getContentResolver());
    }

    private final RotationObserver rotationObserver = new RotationObserver(new Handler()) {
        @Override
        public void onRotationChanged() {
            Log.d(TAG, "onRotationSettingChanged()");
            updateScreenOrientation();
        }
    };


    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showStatusSnackbar(boolean connected) {
        SnackbarUtils.showSnackbarRes(rootLayout, connected ? StringRes.status_enabled : StringRes.status_disabled, Toast.LENGTH_SHORT);
    }

    @Override
    public void showAccessDeniedDialog() {
        MXAlertDialog.showAlert(this, getString(StringRes.access_denied_message), new MXAlertDialog.AlertCallback() {
            @Override
            public void onClosed() {
            }
        });
    }

    @Override
    public void showInfoDialog() {
        // The current session user's formatted name is inserted into the info message.
        String userString = NameFormatter.format(FeatureFlags.getSession().getUser());
        MXAlertDialog.showAlert(this, getString(StringRes.info_message, userString), new MXAlertDialog.AlertCallback() {
            @Override
            public void onClosed() {
            }
        });
    }

    @Override
    public void showLoading() {
        // Loading state is shown and hidden through ChatListAdapter's static progress methods, and
        // onDestroy also unregisters this activity from ChatListAdapter.
        ChatListAdapter.showProgress(this);
    }

    @Override
    public void hideLoading() {
        ChatListAdapter.hideProgress();
    }
}

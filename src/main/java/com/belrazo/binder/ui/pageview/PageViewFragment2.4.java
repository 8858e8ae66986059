package com.belrazo.binder.ui.pageview;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.chat.ChatController;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.MentionPopup;
import com.belrazo.binder.ui.page.image.PageImageFragment;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import annotation.AnnotationManager;
import annotation.Node;
import app.core.AppContext;
import app.PdfViewFragment;
import app.binder.view.AnnotationToolListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import app.binder.view.ToggleListener;
import app.meet.ResultCallback;
import app.dateformat.DateFormatUtils;
import mention.MentionAdapter;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.CommentPosition;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.User;
import selection.PageSelectionListener;
import parcel.ParcelUtils;
import app.config.IdRes;
import app.config.StringRes;
import config.AnnotationConfig;
import app.binder.signee.ThumbnailAdapter;
import storage.StorageMonitor;
import tools.AnnotationFragment;
import util.ActivityExitUtil;
import app.util.MemberListUpdater;
import app.util.PageUtils;
import app.util.UserCapUtil;
import video.VideoFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Page viewer screen that adds annotation tools, page comments with mentions, screen recording
 * with a storage limit, and dialog results for rotate, rename, to-do, password and rearrange.
 */
public class PageViewFragment2 extends PageViewFragment implements AnnotationToolListener, ToggleListener,
        FileBrowserView, ThumbnailAdapter.SelectionListener, StorageMonitor.StorageListener,
        FloatingWindowService.Listener, PageSelectionListener, AnnotationLayer.AnnotationLayerListener {
  private static final String TAG = "PageView";
  private static final int WARNING_LEVEL_1_200M = 1;
  protected MenuItem optionsMenuItem;
  private EmojiconAutoMentionedTextView mentionTextView;
  private View commentContainer;
  private AnnotationConfig binderSession;
  protected ThumbnailAdapter eventHandler;
  private MentionAdapter annotationHelper;
  private Item currentPage;
  private MentionPopup mentionPopup;
  protected PageDetailActionPanel actionPanel;
  private FileBrowserPresenter pageController;
  private StorageMonitor cameraPresenter;
  private ChatController chatController;
  private View pageContainer;
  private AlertDialog alertDialog;
  private final Handler mainHandler = new Handler();
  private boolean clipEnabled = false;
  private CameraView cameraView = null;
  /**
   * Stays 0 until the storage limit is hit, then becomes WARNING_LEVEL_1_200M. onRecordStopped
   * reads it.
   */
  private int storageWarningLevel = 0;
  private boolean fullScreenCamera = false;
  private boolean fromTransactionOverview = false;
  private boolean pendingRefresh = false;
  private long actionObjectId = -1;
  private int selectedPosition = -1;

  /**
   * Order matters: leave annotation mode and clear loading first, stop the cameras only when clip
   * is enabled, then stop storage monitoring.
   */
  @Override
  public void onAddClicked() {
    if (actionPanel != null) {
      actionPanel.exitAnnotationMode();
    }

    if (pageController != null) {
      pageController.setLoading(false);
    }

    if (clipEnabled) {
      stopFloatingCamera();
      stopFullScreenCamera(false);
    }

    if (cameraPresenter != null) {
      cameraPresenter.stopMonitoring();
    }
  }

  /**
   * Returns the binder this page view acts on. A "workflow_binder_id" argument replaces
   * this.binder. In e-sign edit mode on a non-user binder, the original binder is returned only if
   * it is a user binder; otherwise the resolved binder is kept.
   */
  protected Room resolveBinder() {
    Room binder = this.binder;
    Bundle arguments = getArguments();
    if (arguments != null && arguments.containsKey("workflow_binder_id")) {
      binder = new Room(arguments.getString("workflow_binder_id", ""));
    }
    if (!binder.isUserType() && arguments != null && getArguments().getBoolean("e_sign_is_edit", false)) {
      String orgBinderId = getArguments().getString("edit_org_binder_id");
      // The name format is set from the edit id even when that id is empty. eventHandler must be
      // non-null in edit mode.
      eventHandler.setNameFormat(orgBinderId);
      // if it's edit mode, try get org binder as the binder
      if (!TextUtils.isEmpty(orgBinderId)) {
        Room userBinder = new Room(orgBinderId);
        if (userBinder.isUserType()) {
          return userBinder;
        }
      }
    }
    return binder;
  }

  @Override
  public void setProgressVisible(boolean busy) {
    Log.i(TAG, "updateUIForSign() called with: isMySignDone = {}", busy);
    updateProgressBar();
  }

  @Override
  public void showTextStyleSelectView2(Node node, float x, float y) {
    super.showTextStyleSelectView2(node, x, y);
    actionPanel.updateTextStyleView();
  }

  @Override
  public void onPageChanged(int position) {
    if (getPrimaryFragment() != null) {
      // The pager position is mapped through toolByViewId before it reaches the primary fragment.
      getPrimaryFragment().selectPage(actionPanel.toolByViewId.get(position));
    }
  }

  @Override
  public void showError(int errorCode, String message) {
    // The toast is shown only when a controller exists and hasPermission returns false. With no
    // controller the error is dropped.
    if (pageController != null && !pageController.hasPermission(errorCode, message)) {
      ActivityNavigator.showToast(AppContext.getAppContext(), StringRes.action_failed_toast);
    }
  }

  @Override
  public void onPageTouched(MotionEvent event) {
    super.onPageTouched(event);

    AnnotationManager.getInstance().getMode();
  }

  /**
   * Leaves only in selection mode. Unsaved changes are saved first, and the page opens on both
   * success and error, so a failed save never blocks navigation.
   */
  @Override
  public void onBeforeFinish() {
    if (!isSelectionMode()) {
      Log.w(TAG, "onPageGroupOpen: pagination disabled");
      return;
    }

    if (getPrimaryFragment().isDirty()) {
      getPrimaryFragment().saveChanges(new ResultCallback<Void>() {

        @Override
        public void onSuccess(Void aVoid) {
          openPageInStack();
        }

        @Override
        public void onError(int errCode, String errMessage) {
          openPageInStack();
        }
      });
    } else {
      openPageInStack();
    }
  }

  @Override
  public void onStorageLevelChanged(int level) {
    if (actionPanel != null && actionPanel.isAnnotationMode()) {
      // This branch assumes cameraPresenter is set whenever the panel is in annotation mode.
      long size = cameraPresenter.getFreeSpace();
      // The hint appears from 450 MiB upward. At 495 MiB or more the block below also runs, so
      // both happen on the same call.
      if (size >= 450 * 1024 * 1024) {
        // size / (512 * 1024) counts half-megabytes, and halving with the remainder added back
        // rounds up to whole megabytes. For example, 450.5 MiB gives 901 halves, so 450 + 1 =
        // 451MB is shown; exactly 450 MiB gives 900, so 450MB.
        int sizeMB = (int) (size / (512 * 1024));
        int sizeMBLeft = sizeMB / 2 + sizeMB % 2;
        actionPanel.showHint(
            AppContext.getString(StringRes.storage_warning_format, String.format("%dMB", sizeMBLeft), String.format("%dMB", 500L)));

        Log.d(TAG, "current size = " + size);
      }

      if (size >= 495 * 1024 * 1024) {
        onFinish();
        updateButtons(getCurrentPage());
        // The level is set before doRecord(false), so a later onRecordStopped attaches the
        // storage-limit message to the video extras.
        storageWarningLevel = WARNING_LEVEL_1_200M;
        doRecord(false);
      }
    }
  }

  public void hideCommentInput() {
    if (commentContainer != null && commentContainer.getVisibility() == View.VISIBLE) {
      actionPanel.updatePanelState(true);
      mentionTextView.setText("");
      AndroidUtils.hideSoftKeyboard2(getActivity(), mentionTextView);
      commentContainer.setVisibility(View.GONE);

      if (getPrimaryFragment().getCurrentFragment() instanceof PageImageFragment) {
        PageImageFragment fragment = (PageImageFragment) getPrimaryFragment().getCurrentFragment();
        fragment.resetZoom();
      }
    }
  }

  @Override
  public void hideKeyboard() {
    BinderNavigator.openBinder(getContext(), binder, pageController.getCurrentDocument(), false, actionObjectId);

    // Posting runs the adapter reset after the current callback has returned, not in the middle of
    // it.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        pager.setAdapter(pagerAdapter);
      }
    });
  }

  @Override
  public void onCommentPositionSelected(CommentPosition position) {
    if (pageController != null) {
      pageController.openPage(position, null, false);
    }
  }

  public void openPdfViewer(BinderFile file, String filePath, String password) {
    Bundle args = new Bundle();
    args.putString("PDFPath", filePath);
    args.putString("PDFPwd", password);
    // The name is added only when a file is given. Path and password are passed as they are.
    if (file != null) {
      args.putString("PDFName", file.getName());
    }

    Intent intent = new Intent(getContext(), MXStackActivity.class);
    intent.putExtra("force_fullscreen", true);
    intent.putExtra("primary_fragment_clazz", PdfViewFragment.class.getName());
    intent.putExtra("primary_fragment_args", args);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    getContext().startActivity(intent);
  }

  @Override
  public void onGridClicked(View view) {
    ActivityExitUtil.onExit();
    getActivity().finish();
  }

  @Override
  public void onGotoClicked(View view) {
    Bundle extras = new Bundle();
    // Annotation flags are passed only when a config is present.
    if (binderSession != null) {
      extras.putInt("extra_annotation_config", binderSession.getFlags());
    }
    ActivityNavigator.startFragmentActivity(getActivity(), BinderNavigator.getStackType(8),
            AnnotationFragment.class.getName(), extras);
  }

  @Override
  public void onHideOverlay() {
    if (pager.getCurrentItem() > 0) {
      // The current page is committed before the pager moves back one item. At item 0 nothing
      // changes.
      getPrimaryFragment().commitCurrentPage();
      pager.setCurrentItem(pager.getCurrentItem() - 1);
    } else {
      Log.w(TAG, "onPrevPage: No prev page available");
    }
  }

  @Override
  public void onHeaderClicked(View v) {
    // Annotation state must be cleared before finishing, while the manager still points at this
    // screen.
    clearAnnotationState();
    getActivity().finish();
  }

  @Override
  public void showEmptyView() {
    // The dialog is built once and reused. It cannot be cancelled, so only its button dismisses
    // it, and the isShowing check keeps it from being shown twice.
    if (alertDialog == null) {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
      String message = getString(binder.isUserType() ? StringRes.dialog_message_user : StringRes.dialog_message);
      builder.setTitle(getString(StringRes.dialog_title_format, getString(StringRes.dialog_title_argument))).setCancelable(false)
              .setMessage(message).setNegativeButton(StringRes.dialog_button, (dialog, which) -> finishActivity(dialog, which));
      alertDialog = builder.create();
    }
    if (!alertDialog.isShowing()) {
      alertDialog.show();
    }
  }

  @Override
  public boolean isTouchEnabled() {
    Item vo = getCurrentPage();
    if (vo instanceof Page) {
      // Only a Page of type 60 enables touch. Every other item, including files, returns false.
      if (((Page) vo).getPageType() == 60) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onCloseClicked(View v) {
    Item vo = getActiveEntity();
    if (pageController != null && vo != null) {
      pageController.openPage(vo, getArguments(), true);
    }
  }

  @Override
  public void onReset() {
    if (pageController == null) {
      return;
    }

    Item active = getCurrentPage();
    // Items that are not a Page are ignored. An editable page gets an annotation, and any other
    // page shows the empty state.
    if ((active instanceof Page)) {
      if (!isPageEditable(((Page)active))){
        showEmpty();
      }else{
        pageController.addAnnotation((Page) active);
      }
    }
  }

  @Override
  public void onRecordStopped(String recordPath, long recordLength) {

    FragmentActivity activity = getActivity();
    AndroidUtils.lockOrientation(false, activity);

    if (!TextUtils.isEmpty(recordPath)) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      long duration = 0;
      int width = 0;
      int height = 0;
      FileInputStream fileInputStream = null;

      try {
        fileInputStream = new FileInputStream(recordPath);
        retriever.setDataSource(fileInputStream.getFD());
        // Only number parsing is caught here. A missing metadata value reaches parseLong/parseInt
        // as null and throws NumberFormatException, so the recording still goes through. The
        // fields parse in order, so a bad duration also leaves width and height at 0.
        try {
          String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
          String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
          String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
          duration = Long.parseLong(videoDuration);
          width = Integer.parseInt(videoWidth);
          height = Integer.parseInt(videoHeight);
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      } catch (Throwable e) {
        Log.e(TAG, "onRecordStopped() - ", e);
        ActivityNavigator.showToast(AppContext.getAppContext(), StringRes.record_failed_toast);
        return;
      } finally {
        IOUtilsCompat.closeQuietly(fileInputStream);
        try {
          // MediaMetadataRetriever.close() exists from API 29 (Q) and can throw IOException. Older
          // releases only have release().
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            retriever.close();
          } else {
            retriever.release();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      Bundle extras = new Bundle();
      extras.putLong("startTime", recordLength);
      extras.putLong("duration", duration);
      extras.putString("recordName", AppContext.getString(StringRes.record_name_format, DateFormatUtils
              .format(System.currentTimeMillis(), "MM-dd-yyyy")) + ".mp4");
      extras.putString("path", recordPath);
      extras.putInt("video_width", width);
      extras.putInt("video_height", height);

      EntityVO vo = new EntityVO();
      vo.setObjectId(binder.getObjectId());
      extras.putParcelable("entity", ParcelUtils.wrap(vo));

      // The activity may already be gone when recording stops. The application context is then
      // used so the video screen still opens.
      Context context = activity;
      if (context == null) {
        context = AppContext.getAppContext();
        Log.d(TAG, "onRecordStopped activity is destroyed!");
      }

      // This reads the currentPage field, not getCurrentPage(). A Page and a BinderFile are
      // attached under different keys, and any other item type adds nothing.
      if (currentPage != null) {
        if (currentPage instanceof Page) {
          BinderPageVO binderPage = new BinderPageVO();
          binderPage.copyFrom((Page) currentPage);
          extras.putParcelable("BinderPageVO", ParcelUtils.wrap(binderPage));
        } else if (currentPage instanceof BinderFile) {
          BinderFileVO binderFile = new BinderFileVO();
          binderFile.copyFrom((BinderFile) currentPage);
          extras.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFile));
        }
      }

      if (storageWarningLevel == WARNING_LEVEL_1_200M) {
        extras.putString("message",
                AppContext.getString(StringRes.storage_limit_message_format, String.format("%dMB", 500L)));
      }

      if (getFolderParcelable() != null) {
        extras.putParcelable("folder", getFolderParcelable());
      }
      if (pageController != null && pageController.isEditable()) {
        extras.putBoolean("Show_Share", true);
      } else {
        extras.putBoolean("Show_Share", false);
      }

      ActivityNavigator.startFragment(context, BinderNavigator.getStackType(8),
              VideoFragment.class, extras);
    }
    // This runs even when recordPath is empty, so the recording state is always cleared unless the
    // metadata step returned early.
    finishRecordingState();

    if (isClipMode()) {
      getActivity().finish();
    }
  }

  /**
   * Mode 0 is restored only when it differs. All listeners are cleared so the AnnotationManager
   * singleton keeps no references into this screen after it finishes.
   */
  protected void clearAnnotationState() {
    if (AnnotationManager.getInstance().getMode() != 0) {
      AnnotationManager.getInstance().setMode(0);
    }
    AnnotationManager.getInstance().setSelectionListener(null);
    AnnotationManager.getInstance().setToolChangeListener(null);
    AnnotationManager.getInstance().setDrawListener(null);
    AnnotationManager.getInstance().setPageListener(null);
    AnnotationManager.getInstance().setTouchEnabled(false);
    AnnotationManager.getInstance().setReadOnly(false);
  }

  @Override
  public void onScrolled(int x, int y) {
    if (getPrimaryFragment() != null) {
      getPrimaryFragment().updateScrollOffset(y);
    }
  }

  @Override
  public void showAnnotationDialog(Page entity, String assignedUserId) {
    BinderPageVO vo = new BinderPageVO();
    vo.setItemId(entity.getId());
    vo.setObjectId(entity.getObjectId());

    WEditorFragment.openEditor(getActivity(), this, 102,
            PageUtils.getDisplayTitle(getCurrentPage()), assignedUserId, vo);
  }

  @Override
  public void showUsers(List<String> searchQuery, final List<BinderMember> members) {
    if (mentionPopup == null) {
      mentionPopup = new MentionPopup(getActivity(), pageContainer);
    }

    if (binder == null) {
      return;
    }

    // mentionPopup is created before the binder check, so it may exist even when nothing is shown.
    mentionPopup.show(binder.getUserBoard(), searchQuery, members, new MentionPopup.MentionSelectListener() {
      @Override
      public void onMentionSelected(User user) {
        // A mention is inserted only when the board user limit, checked against the size of
        // members, has not been reached.
        if (!UserCapUtil.checkBoardUsersReached(getContext(), members.size())) chatController.insertMention(user.getUserId());
      }
    }, false);
  }

  public void initCommentInput() {
    commentContainer = rootView.findViewById(IdRes.comment_container);
    mentionTextView = rootView.findViewById(IdRes.comment_input);
    mentionTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // The focus callback can arrive after the fragment is detached. Resize while typing keeps
        // the comment box above the keyboard, and pan restores the default.
        if (getActivity() == null) return;
        if (hasFocus) {
          getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
          getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
      }
    });
    mentionTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action posts a comment. The view tag must be a Bundle holding float "x"
        // and "y", which are truncated to int page coordinates.
        if (actionId == EditorInfo.IME_ACTION_SEND && pageController != null) {
          Bundle bundle = (Bundle) v.getTag();
          Page page = new Page();
          page.setObjectId(binder.getObjectId());
          page.setItemId(getCurrentPage().getId());

          String text = ((EditText) v).getText().toString();

          // Empty text leaves the input open and posts nothing. Returning false lets default
          // editor handling continue.
          if (!TextUtils.isEmpty(text)) {

            pageController.saveAnnotation(page, (int) bundle.getFloat("x"),
                    (int) bundle.getFloat("y"), text, null, 0L,

                    MemberListUpdater.collectMentionedNames(text, annotationHelper.getMentionedMembers(),
                            binder.getUserBoard()));

            hideCommentInput();
          }
        }
        return false;
      }
    });

    // The mention adapter is attached only when there is no controller or the controller is not
    // sharing.
    if (pageController == null || !pageController.isSharing()) {
      mentionTextView.setAdapter(annotationHelper);
    }
    mentionTextView.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoCompleteBanner() {
      @Override
      public void onQueryChanged(CharSequence text) {
        if (annotationHelper != null) {
          annotationHelper.filterMembers(text.toString());
        }
      }

      @Override
      public void onMentionStarted() {
        if (annotationHelper != null) {
          MemberListUpdater.loadMemberDetails(annotationHelper);
        }
      }
    });
    mentionTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        TextUtils.isEmpty(s);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  @Override
  public void onDialogAction(DialogFragmentBase dialog) {
    super.onDialogAction(dialog);

    String tag = dialog.getTag();
    if ("rotate_page_dlg".equals(tag)) {
      Bundle extras = dialog.getArguments();
      if (extras != null) {
        Object object = ParcelUtils.unwrap(extras.getParcelable("entity"));
        if (object instanceof BinderPageVO) {
          Page page = new Page();
          page.setItemId(((BinderPageVO) object).getItemId());
          page.setObjectId(((BinderPageVO) object).getObjectId());
          if (pageController != null) {
            pageController.rotatePage(page);
          }
        }
      }
    } else if ("rename_dlg".equals(tag)) {
      EditText editText = dialog.getContentView().findViewById(IdRes.rename_input);
      ActivityNavigator.hideKeyboard(getActivity(), editText);
      String text = editText.getText().toString();
      // Whitespace-only names are ignored, but the untrimmed text is what gets passed on.
      if (text.trim().length() > 0) {
        Bundle extras = dialog.getArguments();
        if (extras != null) {
          Object object = ParcelUtils.unwrap(extras.getParcelable("entity"));
          if (object instanceof BinderPageVO) { // Page entry
            Page page = new Page();
            page.setItemId(((BinderPageVO) object).getItemId());
            page.setObjectId(((BinderPageVO) object).getObjectId());
            if (pageController != null) {
              pageController.renamePage(page, text);
            }
          } else if (object instanceof BinderFileVO) { // File entry
            BinderFile file = new BinderFile();
            file.setItemId(((BinderFileVO) object).getItemId());
            file.setObjectId(((BinderFileVO) object).getObjectId());
            // For sign files the file is replaced by its sign file before sharing.
            if (((BinderFileVO) object).isSignFile()) {
              file = file.getSignFile();
            }
            if (pageController != null) {
              pageController.shareFile(file, text);
            }
          }
        }
      }
    } else if ("add_to_do_dlg".equals(tag)) {
      EditText editText = dialog.getContentView().findViewById(IdRes.text_input);
      ActivityNavigator.hideKeyboard(getActivity(), editText);
      String text = editText.getText().toString();
      if (text.trim().length() > 0) {
        Bundle extras = dialog.getArguments();
        if (extras != null) {
          Object object = ParcelUtils.unwrap(extras.getParcelable("entity"));
          if (object instanceof BinderFileVO) {
            BinderFile file = new BinderFile();
            file.setItemId(((BinderFileVO) object).getItemId());
            file.setObjectId(((BinderFileVO) object).getObjectId());
            if (pageController != null) {
              pageController.sendInvites(text, null, file);
            }
          } else if (object instanceof BinderPageVO) {
            Page page = new Page();
            page.setItemId(((BinderPageVO) object).getItemId());
            page.setObjectId(((BinderPageVO) object).getObjectId());

            if (pageController != null) {
              pageController.shareAnnotation(text, null, page);
            }

          }
        }
      }
    } else if ("enter_password_dlg".equals(tag)) {
      EditText editText = dialog.getContentView().findViewById(IdRes.text_input);
      ActivityNavigator.hideKeyboard(getActivity(), editText);
      String text = editText.getText().toString();
      // Unlike the other branches, this one assumes the dialog has arguments. file stays null
      // unless the entity is a BinderFileVO.
      Bundle extras = dialog.getArguments();
      BinderFile file = null;
      Object object = ParcelUtils.unwrap(extras.getParcelable("entity"));
      if (object instanceof BinderFileVO) {
        file = ((BinderFileVO) object).toBinderFile();
      }

      // An empty password opens the file directly instead of verifying it.
      if (!TextUtils.isEmpty(text)) {
        if (pageController != null) {
          pageController.verifySignature(file, text);
        }
      } else {
        openFile(file);
      }
    } else if ("rearrange_pages_dlg".equals(tag)) {
      performRearrange();
    }
  }

  @Override
  public void onSignatureStateChanged(boolean allSigned) {
    // The menu is refreshed in annotation mode 1 or for a content library. Otherwise nothing
    // changes.
    if (AnnotationManager.getInstance().getMode() == 1) {
      updateOptionsMenu(true);

    } else if (binder.isContentLibrary()) {
      updateOptionsMenu(true);
    }
  }

  @Override
  public void onPageNamesChanged(String video, String audio) {
    Log.i(TAG, "onPlayVideo(), url={}, fileName={}", video, audio);
    // Only the video value is used, and playback starts only when it is non-empty.
    if (!TextUtils.isEmpty(video)) {
      ActivityNavigator.playVideo(AppContext.getAppContext(), Uri.parse(video));
    }
  }
}

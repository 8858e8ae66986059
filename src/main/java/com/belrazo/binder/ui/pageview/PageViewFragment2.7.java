package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import pdf.PdfDocument;
import pdf.PdfDocumentImpl;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belrazo.android.cameraview.CameraView;
import com.belrazo.binder.ui.annotation.pageview.layer.AnnotationLayer;
import com.belrazo.binder.ui.chat.ChatController;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MentionPopup;
import com.belrazo.binder.ui.pageview.sign.CreateSignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.util.Log;

import app.binder.signee.SignFieldView;
import app.binder.signee.ThumbnailAdapter;
import app.binder.view.AnnotationToolListener;
import app.binder.view.FileBrowserPresenter;
import app.binder.view.FileBrowserView;
import com.belrazo.binder.ui.pager.PagerPresenter;
import app.binder.view.ToggleListener;
import app.config.ArrayRes;
import app.config.IdRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.meet.SessionManager;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Document2;
import model.Entity;
import app.model.Page;
import app.model.User;
import app.sign.decline.DeclineSignRequestFragment;
import app.util.BinderUtil;
import app.util.FileUriUtil;
import util.FileUrlUtil;
import app.util.ItemUtils;
import util.MenuPermissions;
import app.util.PageUtils;
import app.util.ViewModelFactory;

import java.util.ArrayList;
import java.util.List;

import storage.StorageMonitor;
import mention.MentionAdapter;
import selection.PageSelectionListener;
import choice.SelectChoiceListener;
import event.BusEvent;
import app.data.Resource;
import share.PageExporter;
import config.AnnotationConfig;
import app.flow2.FileMenuOptions;
import chat.MeetActionHandler;
import bus.EventHub;
import app.core.AppContext;
import parcel.ParcelUtils;
import annotation.AnnotationManager;
import broadcast.LocalBroadcastHelper;
import app.user.ControllerRegistry;

public class PageViewFragment2 extends PageViewFragment implements
		ToggleListener, AnnotationToolListener, FileBrowserView,
		ThumbnailAdapter.SelectionListener,
		StorageMonitor.StorageListener,
		FloatingWindowService.Listener,
		PageSelectionListener, AnnotationLayer.AnnotationLayerListener
{
	private static final String TAG = "PageView";

	private static final int REQUEST_CODE_IMAGE_ADD      = 102;
	private static final int REQUEST_CODE_SIGN_REASON_MODE  = 125;
	private static final int REQUEST_CODE_SCREEN_CAPTURE = 129;
	private static final int REQUEST_CODE_OVERLAY_PERMISSION  = 109;
	private final Handler mainHandler = new Handler();

	protected PageDetailActionPanel actionPanel;

	private FileBrowserPresenter pageController;
	protected String[] fillColors;
	private String[] strokeColors;

	protected MenuItem optionsMenuItem;
	protected MenuItem infoMenuItem;
	private String signFileUrl;
	private MentionAdapter annotationHelper;
	private MeetActionHandler meetActionHandler;
	private AnnotationConfig binderSession;
	private MentionPopup mentionPopup;
	private FileMenuOptions annotationHelper2;
	private SelectChoiceListener choiceListener;

	private View loadingView;

	/**
	 * handle of store monitor
	 */
	private StorageMonitor storageMonitor;

	/**
	 * The recorder service.
	 */
	private RecordService recordService;

	/**
	 * Whether the OS version supports the clip feature.
	 */
	private boolean clipEnabled = false;

	/**
	 * The camera view.
	 */
	private CameraView cameraView = null;

	/**
	 * The camera view id for floating mode.
	 */
	private int cameraId;

	private boolean fullScreenCamera = false;

	private boolean editMode = false;

	private boolean isPanelShown;

	private boolean canRearrange = true;
	private boolean fromTransactionOverview = false;

	private boolean showOptionsMenu;
	private PopupWindow actionPopup;

	private SignFieldView cancelAction;
    private SignFieldView checkboxButton;
    private ConstraintLayout progressContainer;
    private LinearProgressIndicator progressIndicator;
    private MaterialButton confirmButton;
	private PdfDocument pdfDocument;
	private long actionObjectId = -1L;

	private ChatController chatController;

	/**
	 * Finishes the host activity when the local "action_kill_activity" broadcast arrives. It is
	 * registered in onCreate and unregistered in onDestroyView.
	 */
	BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_kill_activity")) {
				getHostActivity().finish();
			}
		}
	};

	/**
	 * Entering here always sets sign stage 3. Status 40 also marks signing completed. A null
	 * document still reaches loadDocument, but title and sign-file selection are skipped.
	 */
	public void onDocumentReady(final Document2 document)
	{
		AnnotationManager.getInstance().setSignStage(3);
		if (document != null && document.getStatus() == 40) {
			AnnotationManager.getInstance().setSignCompleted(true);
		}

		setPagerTopMargin();

		if (binder != null && binder.isWorkflow()) {
			AnnotationManager.getInstance().setWorkflow(true);
		}
		initSignatureSettings();

		if (pageController != null) {
			pageController.loadDocument(document, fillColors, strokeColors);
		}
		if (document != null) {
			onSignFileSelected(document);
			showTitle(document.getName());
		}
		updatePageIndicator();

		// Only a workflow binder that is not a step mock enters sign mode. Every other case,
		// including a null binder, gets an enabled panel and a normal view update.
		if (binder == null || !binder.isWorkflow() || isWorkflowStepMock()) {
			setPanelEnabled(true);
			onDocumentViewChanged(document);
		} else {
			actionPanel.enterSignMode();
		}

		// The bottom panel update is posted 100 ms later, after the work above has run. It uses
		// the same document reference, which may be null.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateBottomPanelForStatus(document);
			}
		}, 100);
		if (progressContainer != null) {
			progressContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (clipEnabled && isClipMode()) {
			actionPanel.setClipEnabled(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
			// The page is refreshed whatever the result code, with a null page when no
			// BinderPageVO came back. The web note is updated only for RESULT_OK with
			// UPDATE_WEB_NOTE and a non-null uri.
			case REQUEST_CODE_IMAGE_ADD:
				if (pageController != null) {
					Page page = null;
					if (data != null) {
						Object p = ParcelUtils.unwrap(data.getParcelableExtra("BinderPageVO"));
						if (p instanceof BinderPageVO) {
							page = new Page();
							page.setItemId(((BinderPageVO) p).getItemId());
							page.setObjectId(((BinderPageVO) p).getObjectId());
						}
					}
					pageController.refreshPage(page, "", false);
					if (resultCode == Activity.RESULT_OK && data != null
							&& "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
						Uri uri = data.getData();
						if (uri != null) {
							pageController.updateWebNote(page, FileUriUtil.getPath(getHostActivity(), uri));
						}
					}
				}
				break;
			case REQUEST_CODE_OVERLAY_PERMISSION:
				// Settings.canDrawOverlays exists only from API 23, hence the guard. On grant the
				// floating camera starts with the cameraId saved before the permission request.
				if (AndroidUtils.isMarshmallowOrLater()) {
					if (Settings.canDrawOverlays(getContext())) {
						Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
						actionPanel.setFloatingCameraEnabled(true);
						startFloatingCamera(cameraId);
					} else {
						Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
						actionPanel.setFloatingCameraEnabled(false);
					}
				}
				break;
			case REQUEST_CODE_SCREEN_CAPTURE:
				// A declined capture stops here. An accepted one records only when recordService
				// is bound.
				if (resultCode != Activity.RESULT_OK) {
					Log.w(TAG, "REQUEST_CODE_SCREEN_CAPTURE: request declined");
					return;
				} else {
					if (recordService != null) {
						Context context = getContext();
						recordService.startProjection(context, resultCode, data);
						doRecord(true);
					}
				}
				break;
			case REQUEST_CODE_SIGN_REASON_MODE:
				// The decline reason comes back from the screen opened for btn_decline. It is
				// applied to the presenter's current sign file.
				if (resultCode == Activity.RESULT_OK) {
					String declineReason = data.getStringExtra("KEY_DECLINE_REASON");
					if (pageController != null) {
						pageController.declineSign(pageController.getCurrentSignFile(), declineReason);
					}
				}
				break;
		}
    }

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		if (v.getId() == IdRes.btn_back) {
			onHeaderClicked(null);
			setFullscreen(false);
		} else if (v.getId() == IdRes.btn_decline) {
			Document2 doc = pageController.getCurrentSignFile();
			signFileUrl = FileUrlUtil.getUrl(doc.getResource());

			// The decline screen gets a copy of this fragment's arguments plus the sign file and
			// the binder as a VO. It returns through REQUEST_CODE_SIGN_REASON_MODE.
			Bundle arg = new Bundle(getArguments());
			arg.putParcelable("KEY_SIGN_FILE", doc);

			BinderObjectVO boVO = new BinderObjectVO();
			boVO.copyFrom(binder);
			arg.putParcelable("BinderObjectVO", ParcelUtils.wrap(boVO));
			ActivityNavigator.startForResult(getHostActivity(), this,
					REQUEST_CODE_SIGN_REASON_MODE, BinderNavigator.getActivityClass(8),
					DeclineSignRequestFragment.class.getName(), arg);
			if (actionPopup != null && actionPopup.isShowing()) {
				actionPopup.dismiss();
			}
		} else if (v.getId() == IdRes.btn_cancel) {
			if (actionPopup != null && actionPopup.isShowing()) {
				actionPopup.dismiss();
			}
		} else if (v.getId() == IdRes.btn_confirm) {
			updateProgressBar();
			// The confirm button's label decides the branch. A label equal to btn_confirm_next
			// moves to the next element, and any other label finishes signing, so changing that
			// string changes the flow.
			if (getString(StringRes.btn_confirm_next).equals(confirmButton.getText())) {
				doneSelectedElement(confirmButton);
			} else {
				finishSigning();
			}
		} else if (v.getId() == IdRes.btn_done) {
			// Event 209 is posted before finishing, so subscribers receive it while the activity
			// is still alive.
			if (annotationHelper2 != null) {
				EventHub.getDefault().post(new BusEvent(annotationHelper2, 209));
			}
			getHostActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Clip support is set once here from the OS version: API 21 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			clipEnabled = true;
		} else {
			clipEnabled = false;
		}

		IntentFilter killActivityFilter = new IntentFilter("action_kill_activity");
		LocalBroadcastHelper.getInstance(getContext()).registerReceiver(killActivityReceiver, killActivityFilter);

		pageController = new PagerPresenter();
		pageController.initialize(binder);

		annotationHelper = new MentionAdapter<>(getHostActivity(), new ArrayList<>());
		annotationHelper.setBinder(binder);
		// The controller is looked up by the user binder id under the "ChatController" key and may
		// be null. binderSession then stays null and is passed as such to getFirstSignTime.
		meetActionHandler = (MeetActionHandler) ControllerRegistry.getInstance()
				.getController(binder.getUserBinder().getId(), "ChatController");
		if (meetActionHandler != null) {
			binderSession = meetActionHandler.getSession();
		}

		fillColors = AppContext.getAppContext().getResources().getStringArray(ArrayRes.fill_colors);
		strokeColors = AppContext.getAppContext().getResources().getStringArray(ArrayRes.stroke_colors);

		// The sign stage lives in the AnnotationManager singleton, not in this fragment. It is
		// written back here from the value onSaveInstanceState stored, so the check below sees the
		// restored stage.
		if (savedInstanceState != null && savedInstanceState.containsKey("signStage")) {
			AnnotationManager.getInstance().setSignStage(savedInstanceState.getInt("signStage"));
		}

		// Restoring sign mode runs only when state was saved and the sign stage read back just
		// above is not 0. It is posted rather than run inline because it touches pager and
		// actionPanel; the post lets the current lifecycle pass finish first.
		if (savedInstanceState != null && entity != null && AnnotationManager.getInstance().getSignStage() != 0) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Document2 document = ((Page)entity).getSignFile();
					if (document == null) {
						return;
					}

					pageController.setCurrentSignFile(document);
					pager.setCurrentEntity(entity);
					updatePageIndicator();
					actionPanel.enterSignMode();
					if (AnnotationManager.getInstance().getSignStage() == 3) {
						// The action panel is shown again only for status 20 when the current
						// signer is this user. Stage 4 instead re-enters review of the restored
						// sign file.
						if (document.getStatus() == 20 && document.getCurrentSigner() != null
								&& document.getCurrentSigner().getMember().isMe()) {
							actionPanel.setActionsVisible(canShowActionPanel());
							updateMenuVisibility();
						}
						updateBottomPanelForStatus(document);
						showTitle(document.getName());
					} else if (AnnotationManager.getInstance().getSignStage() == 4){
						enterSignReview(pageController.getCurrentSignFile());
					}
				}
			});
		}

		pdfDocument = new PdfDocumentImpl(requireContext());

		ViewModelProvider.Factory factory = ViewModelFactory.create(AppContext.getInstance().getRepository());
		// The view model is scoped to this fragment, so it is kept across configuration changes.
		chatController = new ViewModelProvider(this, factory).get(ChatController.class);
		chatController.setBinderId(binder.getBinderId());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		Log.d(TAG, "onCreateOptionsMenu: mShowOptionsMenu={}", showOptionsMenu);

		// The menu is inflated only when showOptionsMenu is set. In a content library the sign
		// item is shown and the more item hidden.
		if (showOptionsMenu) {
			inflater.inflate(MenuRes.menu_page_view, menu);
			optionsMenuItem = menu.findItem(IdRes.menu_sign);
			infoMenuItem = menu.findItem(IdRes.menu_more);
			if (binder.isContentLibrary()) {
				optionsMenuItem.setVisible(true);
				infoMenuItem.setVisible(false);
				updateOptionsMenu(true);
			} else if (!canRearrange) {
				infoMenuItem.setVisible(false);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// The presenter is disabled before cleanup and then dropped, so later callbacks in this
		// class see null.
		if (pageController != null) {
			pageController.setEnabled(false);
			pageController.cleanup();
			pageController = null;
		}

		if (recordService != null) {
			getContext().unbindService(recordServiceConnection);
			recordServiceConnection = null;
		}

		stopFloatingCamera();
		stopFullScreenCamera(false);

		// The sign session is released only for binders outside a content library.
		if (binder != null && !binder.isContentLibrary()) {
			releaseSignSession();
		}

		PageExporter.getInstance().clear();

		if (storageMonitor != null) {
			storageMonitor.setListener(null);
			storageMonitor = null;
		}

		if (actionPanel != null) {
			actionPanel.setOnActionPanelEventListener(null);
			actionPanel = null;
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		LocalBroadcastHelper.getInstance(getContext()).unregisterReceiver(killActivityReceiver);

		if (actionPopup != null && actionPopup.isShowing()) {
			actionPopup.dismiss();
		}

		if (pageController != null) {
			pageController.detachView();
		}

		pageContainer.setListener(null);

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		final Entity entity;
		if (itemId == IdRes.menu_more) {
			View anchor = getHostActivity().findViewById(IdRes.menu_more);
			// In stages 2 and 3 the sign-specific popup replaces this menu. Otherwise the panel
			// stays disabled while the popup is open and is re-enabled in onDismiss.
			if (AnnotationManager.getInstance().getSignStage() != 3 &&
					AnnotationManager.getInstance().getSignStage() != 2) {
				setPanelEnabled(false);

				entity = getCurrentPage();
				if (entity == null) {
					return false;
				}
				final MenuPermissions pms = new MenuPermissions(binder, pageController.getAccessLevel());
				final PopupMenu popupMenu = new PopupMenu(getHostActivity(), anchor);
				final Menu pmMenu = popupMenu.getMenu();

				// -1 in actionObjectId marks the non-chat case. Every item below keys off this
				// flag, and item ids are the action codes passed to handleItemAction.
				boolean isChat = actionObjectId != -1L;
				boolean canCreateAction = !editMode && !isChat;
				Log.d(TAG, "onOptionsItemSelected: canCreateAction={}", canCreateAction);
				long firstSignTime = BinderUtil.getFirstSignTime(binderSession);

				boolean isSignEnabled = isSignSessionActive();
				if (entity instanceof Page) {
					Page page = (Page) entity;
					BinderFile binderFile = page.getBinderFile();
					pmMenu.add(0, -10, 0, StringRes.select_page);

					if (isSignEnabled && canSign() && isPageEditable(page)) {
						pmMenu.add(0, 22, 0, StringRes.create_sign);
					}

					if (isSignEnabled && SessionManager.getInstance().getOrgConfig().isExportSignEnabled()
							&& canSign() && !isChat && !editMode) {
						pmMenu.add(0, 16, 0, StringRes.export_sign);
					}

					if (pms.canAddAnnotation() && !isChat) {
						pmMenu.add(0, 0, 0, StringRes.add_annotation);
					}

					if (PageUtils.hasText(page) && pms.canCopyText() && !editMode && !isChat) {
						pmMenu.add(0, 10, 0, StringRes.copy_text);
					}

					if (pms.canSaveToBinder() && !editMode && !isChat) {
						pmMenu.add(0, 15, 0, StringRes.save_to_binder);
					}

					// Pin is added before Download in chat and after it outside chat. The two
					// checks are exclusive, so the item appears at most once.
					if (pms.canPin() && isChat) {
						pmMenu.add(0, 11, 0, StringRes.pin_to_board);
					}

					if (pms.canDownload()) {
						pmMenu.add(0, 1, 0, StringRes.download);
					}

					if (pms.canPin() && !isChat) {
						pmMenu.add(0, 11, 0, StringRes.pin_to_board);
					}

					if (PageUtils.isAnnotatable(page) && pms.canAnnotate() && (!editMode || pageLoaded) && !isChat) {
						pmMenu.add(0, 2, 0, StringRes.annotate);
					}

					if (PageUtils.supportsWhiteboard(page) && pms.canWhiteboard() && (!editMode || pageLoaded) && !isChat) {
						pmMenu.add(0, 13, 0, StringRes.whiteboard);
					}

					if (page.getFileType() == 60) {
						pmMenu.add(0, 21, 0, StringRes.transcript);
					}

					if (pms.canSendToChat() && (!editMode || pageLoaded) && !isChat) {
						pmMenu.add(0, 5, 0, StringRes.send_to_chat);
					}

					if (pms.canESign() && !isChat && !fromTransactionOverview && !isWorkflowStepMock()) {
						pmMenu.add(0, 18, 0,
								!TextUtils.isEmpty(page.getBinderFile().getSignatureFileId()) ? getString(StringRes.esign_existing) : getString(StringRes.esign_new));
					}

					if (ItemUtils.canInvite(binderFile, firstSignTime) && ItemUtils.isSignSupported(binderFile) &&
							pms.canInviteSign() && !editMode && !isChat) {
						pmMenu.add(0, 4, 0, StringRes.invite_sign);
					}

					// In chat or from the transaction overview a second e-sign entry is offered
					// with chat labels. Done (17) is left out when coming from the transaction
					// overview.
					if (actionObjectId != -1L || fromTransactionOverview) {
						if (pms.canESign()) {
							pmMenu.add(0, 18, 0, TextUtils.isEmpty(page.getBinderFile().getSignatureFileId()) ? getString(StringRes.esign_new_chat) : getString(StringRes.esign_existing_chat));
						}
						if (!fromTransactionOverview) {
							pmMenu.add(0, 17, 0, StringRes.done);
						}
					}
				} else if (entity instanceof BinderFile) {
					BinderFile binderFile = (BinderFile) entity;
					pmMenu.add(0, -10, 0, StringRes.select_page);

					if (pms.canSaveToBinder() && !editMode && !isChat) {
						pmMenu.add(0, 15, 0, StringRes.save_to_binder);
					}

					if (pms.canDownload()) {
						pmMenu.add(0, 1, 0, StringRes.download);
					}

					if (pms.canPin()) {
						pmMenu.add(0, 11, 0, StringRes.pin_to_board);
					}

					if (pms.canAddAnnotation() && !isChat) {
						pmMenu.add(0, 0, 0, StringRes.add_annotation);
					}

					if (pms.canSendToChat() && (!editMode || pageLoaded) && !isChat) {
						pmMenu.add(0, 5, 0, StringRes.send_to_chat);
					}

					if (pms.canESign() && !isChat) {
						pmMenu.add(0, 18, 0,
								!TextUtils.isEmpty(binderFile.getSignatureFileId()) ? getString(StringRes.esign_existing) : getString(StringRes.esign_new));
					}

					if (ItemUtils.canInvite(binderFile, firstSignTime) && ItemUtils.isSignSupported(binderFile) &&
							pms.canInviteSign() && !editMode && !isChat) {
						pmMenu.add(0, 4, 0, StringRes.invite_sign);
					}

					if (isChat) {
						if (pms.canESign()) {
							pmMenu.add(0, 18, 0, TextUtils.isEmpty(binderFile.getSignatureFileId()) ? getString(StringRes.esign_new_chat) : getString(StringRes.esign_existing_chat));

						}
						pmMenu.add(0, 17, 0, StringRes.done);
					}
				}

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						handleItemAction(item.getItemId());
						return false;
					}
				});
				popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						setPanelEnabled(true);
					}
				});
				popupMenu.show();
			} else {
				actionPanel.dismissPopups();
				showPopupMenu(anchor, actionObjectId != -1L);
			}
			return true;
		} else if (itemId == android.R.id.home) {
			if (pageController.getCurrentSignFile() != null) {
				final int stage = AnnotationManager.getInstance().getSignStage();
				// The back action depends on the sign stage. Stages 1 and 4 cancel signing, 2 and
				// 3 show confirmation popups, and any other stage just leaves.
				switch (stage) {
					case 1:
						cancelSign();
						break;
					case 4:
						cancelSign();
						break;
					case 2:
						showActionPopup();
						break;
					case 3:
						showSignaturePopup();
						break;
					default:
						onHeaderClicked(null);
						break;
				}
			} else {
				onHeaderClicked(null);
			}
		} else if (itemId == IdRes.menu_sign) {
			// In a content library with a sign file already chosen, this opens CreateSignActivity
			// and leaves. Without one, it disables the buttons and asks the presenter to create a
			// sign file from the current page's file.
			if (binder.isContentLibrary()) {
				if (pageController.getCurrentSignFile() != null) {
					Intent intent = CreateSignActivity.createIntent(requireContext(), binder.getBinderId(),
							getContentLibraryDstBinderId(), pageController.getCurrentSignFile().getId(), getArguments());
					startActivity(intent);
					onHeaderClicked(null);
				} else {
					updateButtons(false);
					BinderFile currSignFile = null;
					entity = getCurrentPage();
					if (entity instanceof Page) {
						currSignFile = ((Page) entity).getBinderFile();
					} else if (entity instanceof BinderFile) {
						currSignFile = (BinderFile) entity;
					}
					pageController.createSignFile(getContentLibraryDstBinderId(), getBinderFolder(), currSignFile);
				}
			} else {
				final int stage = AnnotationManager.getInstance().getSignStage();
				switch (stage) {
					case 2:
						doneSelectedElement(getHostActivity().findViewById(IdRes.menu_sign));
						break;
					case 4:
						checkThenSign(getHostActivity().findViewById(IdRes.menu_sign));
						break;
					case 1:
						openCreateSign();
						break;
					default:
						break;
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		actionPanel.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume...");

		actionPanel.onResume();

		// Stages 1 and 4 are view-only, so tools are reset and hidden on every resume.
		if (AnnotationManager.getInstance().getSignStage() == 1 ||
			AnnotationManager.getInstance().getSignStage() == 4) {
			actionPanel.resetTools();
			actionPanel.hideTools();
			actionPanel.setViewOnly(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore sign mode after recreation.
		outState.putInt("signStage", AnnotationManager.getInstance().getSignStage());
	}

	@Override
	public void onSingleTapConfirmed(MotionEvent e) {
		super.onSingleTapConfirmed(e);
		// In stages 1 and 4 a tap never toggles the action panel or the loading view.
		if (AnnotationManager.getInstance().getSignStage() == 1 ||
				AnnotationManager.getInstance().getSignStage() == 4) {
			if (!getPrimaryFragment2().isEditing()) {
				getChildFragmentManager();
			}
			return;
		}
		onPageTapped();
		if (loadingView.getVisibility() == View.VISIBLE) {
			hideLoadingView();
		}
		if (actionPanel != null) {
			actionPanel.toggleVisibility();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// FAILED hides the progress before showing the error dialog, so the dialog is never left
		// under a spinner.
		chatController.getProgressState().observe(this, new Observer<Resource<Boolean>>() {
			@Override
			public void onChanged(Resource<Boolean> booleanResource) {
				Resource.Status status = booleanResource.getStatus();
				if (status == Resource.Status.REQUESTING) {
					showProgress();
				} else if (status == Resource.Status.COMPLETED) {
					hideProgress();
				} else if (status == Resource.Status.FAILED) {
					hideProgress();
					AndroidUtils.showErrorDialog(getHostActivity(), null);
				}
			}
		});

		// The mention popup is refreshed only while its current user is still among the members.
		chatController.getMembers().observe(this, new Observer<List<BinderMember>>() {
			@Override
			public void onChanged(List<BinderMember> members) {
				if (mentionPopup != null) {
					User currentUser = mentionPopup.getCurrentUser();
					if (currentUser != null) {
						boolean contains = BinderUtil.containsUser(members, currentUser);
						if (contains) {
							mentionPopup.refresh();
						}
					}
				}
			}
		});
	}

}

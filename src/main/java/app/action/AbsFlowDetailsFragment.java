/*
 * Base screen for one flow item: a header that shows the item's details, a list of its
 * conversation feeds below it, and a bottom panel for replying, editing and attaching. A presenter
 * of type T, built by the subclass, loads the data and calls back through the FeedView and
 * FlowView methods here, which fill feedAdapter, mentionAdapter and the header holder. onCreate
 * reads the BinderFlowVO argument and builds the presenter and attachment helper, initViews builds
 * the views and attaches the presenter, and showFeedOptions later fills in binderFlow, item and
 * binder. Context-menu choices, dialog results and send clicks share replyTarget and editingFeed,
 * and sends set pendingScroll so that the next showFeeds scrolls to the bottom.
 */
package app.action;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pdfform.ChatFeedItem;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.common.MentionPopup;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.meet.participant.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import app.model.Annotation;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.BinderFlow;
import model.BinderFolder;
import model.BinderTag;
import model.FeedActivity;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Comment;
import app.model.Document2;
import app.model.Feed;
import app.model.Flow;
import app.model.FlowStep;
import app.model.Item;
import app.model.Room;
import app.model.SigningRequest;
import app.model.Task;
import app.model.TodoListItem;
import app.model.Transaction;
import app.model.User;
import app.model.Workflow;
import app.model.WorkflowStep;

import app.config.AttrRes;
import app.config.BinderTypeUtil;
import app.config.FeatureFlags2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.config.FeatureFlags;

import app.dateformat.DateFormatter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.docusign.DocuSignUtil;

import base.BaseActivity;
import app.mvp.BaseMvpFragment;

import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.ChatCodeUtil;
import app.util.ClipboardUtil;
import app.util.DateTimeUtils;
import app.util.FeedUtils;
import app.util.ForwardCheck;
import app.util.MentionUtils;
import app.util.SnackbarUtils;
import app.util.TextCompareUtil;
import app.util.UserCapUtil;
import app.util.WorkflowUtil;

import com.belrazo.binder.ui.chat.ChatController;
import user.UserManager;
import app.chat.ChatConfig;
import app.callback.CompletionListener;
import app.reminder.DatePickerFragment;
import mention.MentionAdapter;
import app.permission.PermissionUtil;
import app.core.Actions;
import app.core.AppContext;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import media.MediaInfo;
import chat.MeetActionHandler;
import org.parceler.Parcels;

/**
 * T is the presenter type that createFlowPresenter returns. K is the item type; onItemChanged and
 * showFeedOptions reach it through unchecked casts, so a mismatch only shows up where a subclass
 * uses the value as K. V is the header holder that createContextHelper returns, and it becomes the
 * adapter's header row at position 0.
 */
public abstract class AbsFlowDetailsFragment<T extends FlowPresenter, K extends Item, V extends FlowDetailsHolder> extends BaseMvpFragment<T>
		implements FeedView, FlowView, ChatMessageAdapter.Listener, View.OnClickListener,
		BinderTransaction.Callback, BaseActivity.DialogListener, FeedAdapter.OnItemActionListener, FlowDetailsHolder.Listener,
		DatePickerFragment.Listener, AudioPlayerController.PlaybackListener, BinderTransaction.Listener {
	private static final String TAG = "AbsFlowDetailsFragment";
	/**
	 * Tag for the dialog that showDeleteReplyDialog shows. onConfirmDialogResult compares the
	 * dialog's tag with this one and with DIALOG_TAG_DELETE_BASE_OBJECT to decide which
	 * confirmation it got.
	 */
	private static final String DIALOG_TAG_DELETE_CHAT_REPLY = "delete_chat_reply_dlg";
	private static final String DIALOG_TAG_DELETE_BASE_OBJECT = "delete_base_obj_dlg";
	/**
	 * Built in initViews and null before that, which is why the lifecycle and dialog callbacks
	 * null-check it before dismissing panels or toggling the add button.
	 */
	protected ChatMessageAdapter inputController;
	protected LinearLayout replyPanel;
	protected EmojiconAutoMentionedTextView inputText;
	protected TextView sendButton;
	protected LinearLayout optionsLayout;
	private View anchorView;
	public ContextMenuRecyclerView recyclerView;
	protected BinderTransaction attachmentHelper;
	protected ChatController chatController2;
	protected ChatConfig chatConfig;
	/**
	 * One shared callback for the alert that showDatePicker() opens. It resets itself to null on
	 * dismiss, so a new one is made only when no alert is pending, and refreshView uses it to
	 * dismiss that alert.
	 */
	private MXAlertDialog.Callback pendingDialogCallback = null;
	public int replyMode = 1;
	/**
	 * Set by the voice-record start, cancel and stop callbacks. handleFeedSelected reads it so
	 * that the keep-screen-on flag stays set while a recording runs.
	 */
	protected boolean voiceRecording;
	protected MaterialToolbar toolbar;

	/**
	 * Null until showFeedOptions or showBinderInfo builds a Room from a binder id. Several checks
	 * fall back to new Room(item.getBinderId()) when it is null, and getMentionUsers,
	 * checkTwoFactorAuth and openBinderInfo use it directly.
	 */
	protected Room binder;
	/**
	 * Comes from the BinderFlowVO argument in onCreate, or later from showFeedOptions.
	 * onItemChanged leaves this field as it is but gives the new presenter a null flow.
	 */
	protected BinderFlow binderFlow;
	public K item;
	/**
	 * The feed picked with the Edit menu item (id 1001). sendInputText sends an edit for it only
	 * when its type is 102.
	 */
	public Feed editingFeed = null;
	/**
	 * The comment behind the feed last picked in the context menu. Copy, delete,
	 * clearInputAndHideKeyboard and onDestroy clear it, and deleteChatReply does nothing while it
	 * is null.
	 */
	protected Comment replyTarget;

	protected boolean halfScreen = false;
	protected FeedAdapter feedAdapter;
	protected V detailHelper;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment. showFeedOptions uses it for the delayed input focus.
	 */
	protected Handler handler = new Handler();

	/**
	 * Set by onShowAddButtonChanged, and one of the four conditions hasAddFileControl requires.
	 */
	private boolean showAddButton = true;

	private MentionAdapter<User> mentionAdapter;
	private MentionPopup mentionPopup;
	private boolean scrolling;

	/**
	 * Created on demand by ensureRecorder for playback. onPause and onDestroy release it and drop
	 * it to null, and the next playAudio builds a new one.
	 */
	private AudioPlayerController voiceRecorderHelper;

	/**
	 * Kept so that onDestroyView can remove exactly the listener that initViews registered on the
	 * activity's fragment manager.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;

	/**
	 * Set before a send and by onMessageSent. The next showFeeds call scrolls to the last row
	 * after 600 ms and then clears it, so one send causes one scroll.
	 */
	protected boolean pendingScroll = false;

	public AbsFlowDetailsFragment() {
		// A retained instance keeps its fields across configuration changes, so presenter,
		// attachmentHelper and the adapters survive. This is why initViews restores the helper's
		// child fragments and re-attaches the presenter to the new views.
		setRetainInstance(true);
	}

	@Override
	protected void initViews(@Nullable Bundle savedInstanceState) {
		// Order matters: the layout is set and initExtraViews and refreshViews run before the
		// list, adapter and input controller exist, so subclass overrides of those two must not
		// rely on them.
		super.initViews(savedInstanceState);

		View view = layoutInflater.inflate(LayoutRes.fragment_flow_details, null, false);
		rootView = view;
		setContentView(view);
		initExtraViews();
		refreshViews();

		anchorView = findViewById(IdRes.mention_anchor);
		recyclerView = (ContextMenuRecyclerView) findViewById(IdRes.feed_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(x2()));

		// The header holder goes in before the adapter is set on the list. This makes position 0
		// the header, which is the row contextMenuListener hands to populateContextMenu.
		feedAdapter = new FeedAdapter(this);
		detailHelper = createContextHelper();
		detailHelper.setActivity(x2());
		detailHelper.setShowBinderName(shouldShowBinderName());
		feedAdapter.setHeaderHolder(detailHelper);

		recyclerView.setAdapter(feedAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(
					@androidx.annotation.NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Dragging the list closes the attachment panel if it is open. SCROLL_STATE_IDLE
				// resets the scrolling flag that onScrolled sets.
				if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
					// close the attachment menu
					if (attachmentHelper != null) {
						attachmentHelper.hide();
					}
				} else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					scrolling = false;
				}
			}

			@Override
			public void onScrolled(
					@androidx.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				scrolling = true;
			}
		});

		recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(
					View view,
					int left,
					int top,
					int right,
					int bottom,
					int oldLeft,
					int oldTop,
					int oldRight,
					int oldBottom) {
				// The bottom edge moves up when the list shrinks, for example when the keyboard
				// opens while SOFT_INPUT_ADJUST_RESIZE is set. Example: bottom goes from 1800 to
				// 1100, and after 100 ms the list jumps to its last row. lastPosition must be
				// above 0, so a list holding only the header (count 1) does not scroll.
				if (bottom < oldBottom) {
					recyclerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							int lastPosition = recyclerView.getAdapter().getItemCount() - 1;
							if (lastPosition > 0) {
								recyclerView.scrollToPosition(lastPosition);
							}
						}
					}, 100);
				}
			}
		});

		// contextMenuListener is a field initializer, so it already exists when initViews runs.
		recyclerView.setOnCreateContextMenuListener(contextMenuListener);

		// The add button starts out visible only if the subclass's shouldShowInputBar returns
		// true, which the base version never does. updateInputVisibility and dismissDialog apply
		// the same rule again later.
		inputController =
				ChatMessageAdapter.builder()
						.attach(x2(), view)
						.setAddButtonVisible(shouldShowInputBar())
						.setToolbarEnabled(isToolbarEnabled())
						.setListener(this);

		optionsLayout = (LinearLayout) findViewById(IdRes.options_layout);
		// Hidden when no flow came in the arguments. updateInputVisibility recomputes this
		// visibility once sync and permissions are known.
		optionsLayout.setVisibility(binderFlow == null ? View.GONE : View.VISIBLE);

		if (x2() != null) {
			// A date picker saved under "REMIND_DATE_PICKER" can be restored by the parent
			// fragment manager. Its listener is set again so that its result reaches
			// onDialogResult on this instance.
			DatePickerFragment remindDatePicker =
					(DatePickerFragment)
							getParentFragmentManager().findFragmentByTag("REMIND_DATE_PICKER");
			if (remindDatePicker != null) {
				remindDatePicker.setListener(this);
			}
		}

		replyPanel = (LinearLayout) findViewById(IdRes.reply_panel);
		inputText = (EmojiconAutoMentionedTextView) findViewById(IdRes.input_text);
		// inputView is the same widget as inputText, exposed to subclasses as a plain
		// AutoCompleteTextView.
		inputView = inputText;
		// While the input box has focus the window resizes for the keyboard, so the layout
		// listener above can scroll to the end. Without focus the window only pans, matching the
		// default that onActivityCreated sets.
		inputText.setOnFocusChangeListener(
						new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (x2() != null) {
									if (hasFocus) {
										x2().getWindow()
												.setSoftInputMode(
														WindowManager.LayoutParams
																.SOFT_INPUT_ADJUST_RESIZE);
									} else {
										x2().getWindow()
												.setSoftInputMode(
														WindowManager.LayoutParams
																.SOFT_INPUT_ADJUST_PAN);
									}
								}
							}
						});

		inputText.addTextChangedListener(
				new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {}

					@Override
					public void beforeTextChanged(
							CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Whitespace-only text disables Send. Example: "   " trims to "", so
						// isInput is false.
						boolean isInput = !TextUtils.isEmpty(s.toString().trim());
						if (sendButton != null) {
							sendButton.setEnabled(isInput);
						}
					}
				});

		View btnClose = findViewById(IdRes.btn_close_reply);
		btnClose.setOnClickListener(this);

		sendButton = (TextView) findViewById(IdRes.btn_send);
		sendButton.setOnClickListener(this);

		// The helper survives with the retained fragment, but its child fragments must be
		// reconnected to the new child fragment manager.
		if (attachmentHelper != null) {
			attachmentHelper.restore(getChildFragmentManager());
		}
		// Paired with presenter.detachView in onDestroyView. A presenter made earlier by onCreate
		// gets its view back here each time the views are rebuilt.
		if (presenter != null) {
			presenter.attachView(this);
		}

		// Any back stack change closes the input controller's open panels. The listener sits on
		// the activity's fragment manager, which outlives this view, so onDestroyView must remove
		// it.
		x2().getSupportFragmentManager()
				.addOnBackStackChangedListener(
						backStackListener = new FragmentManager.OnBackStackChangedListener() {
							@Override
							public void onBackStackChanged() {
								Log.i(TAG, "onBackStackChanged");
								if (inputController != null) {
									inputController.dismissPanels();
								}
							}
						});
	}

	@Override
	public void onViewCreated(
			@androidx.annotation.NonNull View view,
			@androidx.annotation.Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (attachmentHelper != null) {
			attachmentHelper.onViewCreated();
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		x2().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All activity results go only to the attachment helper, which is null when no flow
		// argument was given.
		if (attachmentHelper != null) {
			attachmentHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x2().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// getArguments() must be non-null here and in every argument-based check below. Without
		// the BinderFlowVO key, binderFlow stays null, so no attachment helper or chat controller
		// is set up, and the item has to come later through onItemChanged or showFeedOptions.
		if (getArguments().containsKey("BinderFlowVO")) {
			BinderFlowVO flowVO =
					(BinderFlowVO) Parcels.unwrap(getArguments().getParcelable("BinderFlowVO"));
			binderFlow = flowVO.toBinderFlow();
		}

		halfScreen =
				getArguments().getBoolean("arg_flow_show_is_half", false);

		// Starts empty. showComments and showFiles add users and members, and bindMentionAdapter
		// attaches it to the input.
		mentionAdapter = new MentionAdapter<>(x2(), new ArrayList<>());

		// init logic UI presenter
		presenter = createFlowPresenter();
		presenter.setBinderFlow(binderFlow);
		// Preview mode depends only on whether the key is present, not on its value.
		presenter.setPreviewMode(getArguments().containsKey("workflow_preview_type"));

		if (binderFlow != null) {
			// Both helpers are keyed by the flow's binder id. When no controller is registered,
			// chatConfig stays null, which makes canSendChat return true and hands the permission
			// policy lookups a null config.
			attachmentHelper =
					new BinderTransaction(
							this, permissionHelper, this, this, binderFlow.getBinderId());
			chatController2 =
					(ChatController) UserManager.getInstance()
							.getController(binderFlow.getBinderId(), "ChatController");
			if (chatController2 != null) {
				chatConfig = chatController2.getChatConfig();
			}
		}
	}

	public MentionAdapter getMentionAdapter() {
		return mentionAdapter;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (presenter != null) {
			// The presenter is told when the screen is in the foreground; onPause clears the flag
			// again.
			presenter.setVisible(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (presenter != null) {
			presenter.setVisible(false);
		}

		// Leaving the screen stops playback, releases the player and drops it. The next playAudio
		// creates a fresh one.
		if (voiceRecorderHelper != null) {
			finishVoiceInput();
			voiceRecorderHelper.release();
			voiceRecorderHelper = null;
		}

		if (inputController != null) {
			inputController.dismissPanels();
		}
	}

	@Override
	public void onDestroyView() {
		// The presenter detaches before super.onDestroyView, while the views it may touch still
		// exist. The presenter itself stays until onDestroy.
		if (presenter != null) {
			presenter.detachView();
		}
		if (backStackListener != null && x2() != null) {
			x2().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
			backStackListener = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown: the presenter cleans up, both media helpers are released, and the header
		// holder's listener link is cut so the holder keeps no reference to this fragment.
		if (presenter != null) {
			presenter.cleanup();
		}

		if (attachmentHelper != null) {
			attachmentHelper.release();
			attachmentHelper = null;
		}
		if (voiceRecorderHelper != null) {
			voiceRecorderHelper.release();
			voiceRecorderHelper = null;
		}

		if (detailHelper != null) {
			detailHelper.listener = null;
			detailHelper = null;
		}

		replyTarget = null;
		editingFeed = null;
	}

	// /////////////////////////////////////////////////////////////
	// Params
	// /////////////////////////////////////////////////////////////
	protected String getBinderId() {
		// Returns "" until binder is set.
		Item binderItem = binder;
		if (binderItem != null) {
			return binderItem.getBinderId();
		}
		return "";
	}

	protected Feed getFlowFeed() {
		if (binderFlow != null) {
			return binderFlow.getFeed();
		}
		return null;
	}

	/**
	 * Replaces the item. This will reset the presenter for the new item.
	 */
	@Override
	public void onItemChanged(Item item) {
		this.item = (K) item;

		if (presenter != null) {
			presenter.cleanup();
			presenter = null;
		}
		presenter = createFlowPresenter();
		presenter.setBinderFlow(null);
		presenter.setItem(this.item);
		detailHelper.setItem(this.item);
		presenter.setBinderId(this.item.getBinderId());
		presenter.setPreviewMode(getArguments().containsKey("workflow_preview_type"));
		presenter.attachView(this);
	}

	abstract protected T createFlowPresenter();

	protected boolean shouldShowInputBar() {
		return false;
	}

	protected boolean shouldShowToolbar() {
		// The toolbar shows when there are no arguments, or when "show_toolbar" is missing or
		// true.
		return getArguments() == null || getArguments().getBoolean("show_toolbar", true);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract V createContextHelper();

	protected void initExtraViews() {}

	// //////////////////////////////////////////////////////////
	// Show/hide controls
	// //////////////////////////////////////////////////////////
	protected boolean hasAddFileControl() {
		// All four must hold: a presenter exists, it allows adding files, the chat config allows
		// it (or there is no controller or config), and showAddButton is set. Example: config
		// allows it but onShowAddButtonChanged(..., false) ran, so the result is false.
		boolean hasAddFile = true;
		// without a controller, adding files is allowed
		ChatController controller =
				(ChatController)
						UserManager.getInstance()
								.getController(getBinderId(), "ChatController");
		if (controller != null && controller.getChatConfig() != null) {
			hasAddFile = controller.getChatConfig().isAddFileEnabled();
		}
		Log.d(TAG, "hasAddFileControl: hasAddFile={}, mShowAddButton={}", hasAddFile, showAddButton);
		return presenter != null && presenter.canAddFile() && hasAddFile && showAddButton;
	}

	protected boolean canSendChat() {
		// Gates the Copy items of the context menu. With no chat config, copying is allowed.
		return chatConfig == null || chatConfig.isCopyEnabled();
	}

	protected boolean canForwardMessage() {
		// ForwardCheck decides when a binder is known. With no binder yet, only a warning is
		// logged and forwarding is allowed.
		if (binder != null) {
			return new ForwardCheck(
							binder, presenter.isInWorkspace())
					.canForward();
		} else {
			Log.w(TAG, "canForwardMessage: invalid binder object!");
			return true;
		}
	}

	protected boolean shouldShowKeyboard() {
		// Keyboard auto-focus is off unless the argument sets it. showFeedOptions reads this once
		// the binder has synced.
		if (getArguments().containsKey("arg_flow_detail_show_keyboard")) {
			return getArguments().getBoolean("arg_flow_detail_show_keyboard");
		} else {
			return false;
		}
	}

	protected boolean shouldShowBinderName() {
		if (getArguments().containsKey("arg_flow_detail_show_binder_name")) {
			return getArguments().getBoolean("arg_flow_detail_show_binder_name", false);
		} else {
			return false;
		}
	}

	protected boolean isInputAllowed() {
		return canPost();
	}

	/**
	 * Opens the panel pre-filled with the reply target's text, cursor at the end, and hides the
	 * options row. Focus and keyboard are requested 200 ms later, checking inputText again because
	 * the view may be gone by then.
	 */
	protected void showReplyPanel() {
		if (replyTarget == null) {
			return;
		}

		final String name = FeedUtils.getText(replyTarget);
		if (replyPanel != null) {
			replyPanel.setVisibility(View.VISIBLE);
		}
		if (optionsLayout != null) {
			optionsLayout.setVisibility(View.GONE);
		}

		if (inputText != null) {
			inputText.setText(name);
			inputText.setSelection(name.length());
			x2().getWindow()
					.getDecorView()
					.postDelayed(
							new Runnable() {
								@Override
								public void run() {
									if (inputText != null) {
										inputText.requestFocus();
										ActivityNavigator.showKeyboard(
												inputText.getContext(), inputText);
									}
								}
							},
							200);
		}
	}

	/**
	 * Resets the bottom panel after a send, a close or a sync reset: empties the text, hides the
	 * reply panel, recomputes the options row, clears replyTarget and hides the keyboard through
	 * the content view's window token. editingFeed is left as it is.
	 */
	private void clearInputAndHideKeyboard() {
		if (inputText != null) {
			inputText.setText("");
		}
		if (replyPanel != null) {
			replyPanel.setVisibility(View.GONE);
		}
		updateInputVisibility();
		replyTarget = null;
		// hide the keyboard
		InputMethodManager imm =
				(InputMethodManager) x2().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				x2().findViewById(android.R.id.content).getWindowToken(), 0);
	}

	@Override
	public void onSyncChanged(boolean refresh) {
		refreshViews();
		updateInputVisibility();
		if (detailHelper != null) {
			detailHelper.setSyncCompleted(refresh);
		}
		if (!refresh) {
			clearInputAndHideKeyboard();
		}
	}

	protected void playAudio(ChatFeedItem feed) {
		// Creates the player on demand, so the first play after onPause or at startup works.
		if (voiceRecorderHelper == null) {
			ensureRecorder();
		}
		if (voiceRecorderHelper != null) {
			voiceRecorderHelper.play(feed);
		}
	}

	private void ensureRecorder() {
		if (voiceRecorderHelper == null) {
			voiceRecorderHelper = new AudioPlayerController(AbsFlowDetailsFragment.this);
		}
	}

	/**
	 * These view callbacks do nothing here; subclasses override the ones they need.
	 */
	@Override
	public void onTodoChanged() {

	}

	@Override
	public void onMembersChanged() {

	}

	@Override
	public void onTransactionStep(@NonNull Transaction.TransactionStep step) {

	}

	@Override
	public void onSigningRequest(@NonNull SigningRequest request) {

	}

	@Override
	public void onTransactionChanged() {

	}

	@Override
	public void refreshViews() {}

	@Override
	public void onSignatureChanged() {}

	@Override
	public void onFlowChanged() {}

	@Override
	public void onMeetEnded() {}

	/**
	 * Show/hide the add button.
	 */
	@Override
	public void onShowAddButtonChanged(String module, boolean show) {
		// module is not used. Showing calls updateInputVisibility, which still applies
		// shouldShowInputBar, while hiding sets the button invisible directly.
		showAddButton = show;
		if (showAddButton) {
			updateInputVisibility();
		} else {
			// always hide the add button
			if (inputController != null) {
				inputController.setAddButtonVisible(false);
			}
		}
	}

	@Override
	public void showMessage(String binderId) {
		// Treats the string as a URL and opens it; empty or null strings are ignored.
		if (!TextUtils.isEmpty(binderId)) {
			URL url = null;
			try {
				url = new URL(binderId);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			ActivityNavigator.openUrl(x2(), url);
		}
	}

	// //////////////////////////////////////////////////////////
	// View model update
	// //////////////////////////////////////////////////////////
	@Override
	public void showComments(List<BinderUser> comments) {
		// update the mention list
		MentionUtils.addEntities(mentionAdapter, comments);
		// After new users are merged in, bindMentionAdapter sets the presenter's member list and
		// attaches the adapter to the input unless mentions are disabled.
		bindMentionAdapter();
	}

	/**
	 * Members are merged into the mention suggestions the same way showComments merges users.
	 */
	@Override
	public void showFiles(List<BinderMember> binderMembers) {
		// update the mention list
		MentionUtils.addMembers(mentionAdapter, binderMembers);
		bindMentionAdapter();
	}

	/**
	 * If the mention popup is showing a user who is now among these members, it is dismissed
	 * because that user no longer needs adding.
	 */
	@Override
	public void showImages(List<BinderMember> binderMembers) {
		if (mentionPopup != null) {
			User user = mentionPopup.getUser();
			if (user != null && BinderUtil.containsUser(binderMembers, user)) {
				mentionPopup.dismiss();
			}
		}
	}

	@Override
	public void showAttachments(List<String> audioFeedIds, List<BinderMember> attendees) {
		if (mentionPopup == null) {
			mentionPopup = new MentionPopup(x2(), anchorView);
		}

		if (binder != null) {
			mentionPopup.show(
					binder.getUserBinder(),
					audioFeedIds,
					attendees,
					new MentionPopup.OnUserSelectedListener() {
						@Override
						public void onUserSelected(User user) {
							if (!UserCapUtil.isLimitReached(
									getContext(), attendees.size())) {
								presenter.addMember(user.getUserId());
							}
						}
					},
					false);
		}
	}

	@Override
	public void showFeeds(List<Feed> feeds) {
		if (feedAdapter == null) {
			return;
		}

		if (feeds != null && !feeds.isEmpty()) {
			feedAdapter.updateFeeds(feeds);
		}

		if (pendingScroll) {
			recyclerView.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							recyclerView.scrollToPosition(feedAdapter.getItemCount() - 1);
						}
					},
					600);
			pendingScroll = false;
		}
	}

	@Override
	public void appendFeeds(List<Feed> feeds) {
		if (feedAdapter == null) {
			return;
		}

		if (feeds != null && !feeds.isEmpty()) {
			for (Feed item : feeds) {
				feedAdapter.addFeed(item);
			}
		}
	}

	@Override
	public void updateFeeds(List<Feed> feeds) {
		if (feeds == null) {
			return;
		}

		final List<ChatFeedItem> items = new ArrayList<>();

		Feed firstTodoAssignFeed = null;
		Feed signatureCreatedFeed = null;
		// stop at the first feed of either type
		for (Feed feed : feeds) {
			if (feed.getType() == 1200) {
				signatureCreatedFeed = feed;
				break;
			}
			if (feed.getType() == 604) {
				firstTodoAssignFeed = feed;
				break;
			}
		}

		for (Feed feed : feeds) {
			if (!ChatCodeUtil.isSupported(feed)) {
				Log.w(TAG, "setListData: not supported feed type: {}", feed.getType());
				continue;
			}

			if (item != null
					&& ((Object) item instanceof Comment)
					&& item.equals(feed.getBaseObject())) {
				Log.w(TAG, "setListData: binder comment create feed is not supported!");
				continue;
			}

			if (!feed.getBinder().isWorkspace()
					&& signatureCreatedFeed != null
					&& ChatCodeUtil.isRelated(signatureCreatedFeed, feed)) {
				Log.w(TAG, "setListData: signature created feed is not supported!");
				continue;
			}

			if (!feed.getBinder().isWorkspace()
					&& firstTodoAssignFeed != null
					&& firstTodoAssignFeed.equals(feed)) {
				Log.w(TAG, "setListData: first todo assignee feed is not supported!");
				continue;
			}

			if (!feed.getBinder().isWorkspace()
					&& feed.getType() == 1220) {
				Log.w(
						TAG,
						"setListData: In normal binder FEED_TRANSACTION_CREATE feed is"
								+ " not supported!");
				continue;
			}

			items.add(ChatFeedItem.from(feed));
		}

		// setItems replaces the rows and notifyDataSetChanged rebinds all of them, including the
		// header.
		feedAdapter.setItems(items);
		feedAdapter.notifyDataSetChanged();
	}

	@Override
	public void showEmptyView() {
		if (feedAdapter != null) {
			feedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void sendTextMessage(String text) {
		// Only spaces and newlines count as blank; tabs do not. Example: " \n " becomes "" and is
		// dropped, while "\t" is sent. pendingScroll is set before the presenter call so that the
		// refresh caused by the send scrolls to the end.
		if (TextUtils.isEmpty(text)
				|| TextUtils.isEmpty(text.replaceAll(" ", "").replaceAll("\n", ""))) {
			return;
		}

		pendingScroll = true;
		if (presenter != null) {
			presenter.sendTextMessage(text, getMentionUsers(text));
		}
	}

	@Override
	public void sendAudioMessage(String filePath, long duration) {
		// The presenter gets the file, its duration and the voice_message string, and the list
		// scrolls on its next refresh.
		pendingScroll = true;
		if (presenter != null) {
			presenter.sendAudioMessage(
					filePath,
					duration,
					x2().getString(StringRes.voice_message));
		}
	}

	@Override
	public void showFeedOptions(BinderFlow flow) {
		if (flow != null) {
			this.binderFlow = flow;
			if (item == null) {
				this.item = (K) flow.getBaseObject();
			}
			binder = new Room();
			binder.setObjectId(flow.getBinderId());
		}

		if (detailHelper != null) {
			detailHelper.setBinderFlow(flow);
			detailHelper.setItem(item);
			detailHelper.setCanPost(canPost());
			detailHelper.setActivity(x2());
		}

		showEmptyView();

		refreshViews();
		boolean isSync = BinderUtil.isSyncCompleted(binder);
		onSyncChanged(isSync);
		if (isSync && shouldShowKeyboard()) {
			handler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							AbsFlowDetailsFragment.this.setInputHasFocus(true);
						}
					},
					1000);
		}
	}

	protected boolean isTodoEditable() {
		// Uses the self member of binder, or of a new Room built from the item's binder id, so
		// item must be set when binder is not.
		boolean isTodoEditable;
		if (binder != null) {
			isTodoEditable = binder.getSelfMember().isEditor();
		} else {
			isTodoEditable = new Room(item.getBinderId()).getSelfMember().isEditor();
		}
		return isTodoEditable;
	}

	protected boolean isItemLockedInternal() {
		// True only when the current user is an editor who can also manage. The context menu uses
		// it to offer edit and delete on messages written by other people.
		BinderMember member =
				(binder == null ? new Room(item.getBinderId()) : binder).getSelfMember();
		return member.isEditor() && member.canManage();
	}

	protected boolean isOfficeClosed(Room binder) {
		// Only live-chat binders can be closed, and binder types that BinderTypeUtil treats as
		// always open never are. For the rest, the result is true only when the app-wide office
		// status equals 60.
		if (binder != null && binder.isLiveChat()) {
			if (BinderTypeUtil.isAlwaysOpen(
					(int) binder.getBinderType())) {
				return false;
			}

			int officeStatus =
					AppContext.getInstance().getOfficeStatus().getValue();
			Log.d(TAG, "isOfficeClosed: office status={}", officeStatus);
			return officeStatus == 60;
		}
		return false;
	}

	protected void updateInputVisibility() {
		// The options row shows only when all three hold: office not closed, posting allowed and
		// item not locked. Example: a locked item hides it even for someone who can post.
		if (optionsLayout != null) {
			optionsLayout.setVisibility(
					!isOfficeClosed(binder) && canPost() && !isItemLocked()
							? View.VISIBLE
							: View.GONE);
		}

		if (inputController != null) {
			inputController.setAddButtonVisible(shouldShowInputBar());
		}
	}

	protected boolean canPost() {
		// Without a presenter, nothing may be posted.
		if (presenter != null) {
			return presenter.canPost();
		}
		return false;
	}

	protected boolean shouldShowBaseInfo() {
		// Base info shows unless the argument is present and false.
		if (getArguments().containsKey("arg_flow_show_base_info")) {
			return getArguments().getBoolean("arg_flow_show_base_info", true);
		} else {
			return true;
		}
	}

	public boolean isItemLocked() {
		return item != null && item.isLocked();
	}

	@Override
	public void dismissDialog() {
		if (inputController != null) {
			inputController.setAddButtonVisible(shouldShowInputBar());
		}
	}

	// //////////////////////////////////////////////////////////////////
	// View interface on logic UI
	// //////////////////////////////////////////////////////////////////
	@Override
	public boolean onBackPressed() {
		if (attachmentHelper != null && attachmentHelper.isShowing()) {
			attachmentHelper.hide();
			return true;
		}

		finish();
		return true;
	}

	/**
	 * The context menu creation callback for chat list.
	 */
	private View.OnCreateContextMenuListener contextMenuListener =
			new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(
						ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

					if (menuInfo == null) {
						return;
					}

					int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
					if (position == 0) {
						// Click on detail.
						populateContextMenu(menu, v, menuInfo);
						return;
					}

					ChatFeedItem feedVo = null;
					if (feedAdapter != null) {
						feedVo = feedAdapter.getFeedItem(position);
					}

					if (feedVo == null) {
						return;
					}
					clearInputAndHideKeyboard();

					boolean canEditItem;
					boolean canDeleteItem;
					boolean canDeleteObject;

					final Feed feed = feedVo.getFeed();
					canEditItem =
							ChatCodeUtil.hasPermission(
									feed,
									BinderUtil.getEditPolicy(chatConfig));
					canDeleteItem =
							ChatCodeUtil.hasPermission(
									feed,
									BinderUtil.getDeletePolicy(chatConfig));
					canDeleteObject =
							ChatCodeUtil.hasPermission(
									feed,
									BinderUtil.getObjectDeletePolicy(chatConfig));

					int type = feed.getType();
					if (type == 102) {
						// For type 102: Copy needs a non-forwarded message and canSendChat. Edit
						// needs your own non-forwarded message, the edit right and canPost. Delete
						// needs the feature flag and delete right, on your own message or with
						// isItemLockedInternal. Example: own unforwarded message, canPost, edit
						// right, flag off: Copy and Edit.
						boolean isForwarderType =
								FeedUtils.isForwarded(ChatCodeUtil.getComment(feed));

						if (!isForwarderType && canSendChat()) { // Copy
							menu.add(18, 1003, 0, getString(StringRes.copy));
						}

						if (feedVo.isMine() || isItemLockedInternal()) {
							if (canPost()) {
								if (!isForwarderType && canEditItem && feedVo.isMine()) {
									menu.add(18, 1001, 0, getString(StringRes.edit)); // Edit
								}

								if (FeatureFlags.getInstance()
										.isEnabled(
												FeatureFlags2.DELETE_MESSAGE)
										&& canDeleteItem) {
									menu.add(18, 1002, 0, getString(StringRes.delete)); // Delete
								}
							}
						}
					} else if (type == 606) {
						TodoListItem todo = feed.getTodo();
						// The delete item (id 1013) appears only for a task that is not deleted,
						// with a to-do present and not completed. Inside a workspace the
						// presenter's canForward must also hold; elsewhere canPost must.
						boolean canForward =
								(!feed.getTask().isDeleted()
										&& todo != null
										&& !todo.isCompleted());
						if (presenter.isInWorkspace()) {
							canForward = canForward && presenter.canForward();
						} else {
							canForward = canForward && canPost();
						}

						if (canForward) {
							menu.add(18, 1013, 0, getString(StringRes.delete));
						}
					} else if (type == 1206) {
						// Same rule as the type 606 branch for this object, plus the object-delete
						// right.
						boolean canForward =
								!feed.getForm().isDeleted();
						if (presenter.isInWorkspace()) {
							canForward = canForward && presenter.canForward();
						} else {
							canForward = canForward && canPost();
						}
						if (canForward && canDeleteObject) {
							menu.add(18, 1033, 0, getString(StringRes.delete));
						}
					} else if (type == 1231) {
						// Same rule again for the type 1231 object, also requiring the
						// object-delete right.
						boolean canForward = !feed.getTransaction().isDeleted();
						if (presenter.isInWorkspace()) {
							canForward = canForward && presenter.canForward();
						} else {
							canForward = canForward && canPost();
						}
						if (canForward && canDeleteObject) {
							menu.add(18, 1034, 0, getString(StringRes.delete));
						}
					} else if (type == 260) {
						// Same choices as type 102 but under ids 1017 to 1019, and nothing at all
						// while the feed is pending. handleContextItem sends these ids to
						// onExtraContextItem.
						if (!feedVo.isPending()) {
							boolean isForwarderType = FeedUtils.isForwarded(
									ChatCodeUtil.getComment(feed));
							if (!isForwarderType && canSendChat()) { // Copy
								menu.add(18, 1017, 0, getString(StringRes.copy));
							}

							if (feedVo.isMine() || isItemLockedInternal()) {
								if (canPost()) {
									if (!isForwarderType && canEditItem && feedVo.isMine()) {
										menu.add(18, 1018, 0, getString(StringRes.edit)); // Edit
									}

									if (FeatureFlags.getInstance()
											.isEnabled(
													FeatureFlags2.DELETE_MESSAGE)
											&& canDeleteItem) {
										menu.add(18, 1019, 0, getString(StringRes.delete)); // Delete
									}
								}
							}
						}
					} else if (type == 605 && !feedVo.isPending()) {
						boolean isForwarderType = FeedUtils.isForwarded(
								ChatCodeUtil.getComment(feed));
						if (!isForwarderType && canSendChat()) { // Copy
							menu.add(18, 1020, 0, getString(StringRes.copy));
						}

						if (feedVo.isMine() || isItemLockedInternal()) {
							if (canPost()) {
								if (!isForwarderType && canEditItem && feedVo.isMine()) {
									menu.add(18, 1021, 0, getString(StringRes.edit)); // Edit
								}

								if (FeatureFlags.getInstance()
										.isEnabled(
												FeatureFlags2.DELETE_MESSAGE)
										&& canDeleteItem) {
									menu.add(18, 1022, 0, getString(StringRes.delete)); // Delete
								}
							}
						}
					}
				}
			};

	/**
	 * The binder id and feed id travel in the dialog's extras, and onConfirmDialogResult reads
	 * them back from the dialog's arguments to rebuild the target.
	 */
	protected void showDeleteReplyDialog(Feed feed) {
		if (feed == null) {
			return;
		}
		DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(x2());
		String title = AppContext.getString(StringRes.delete_reply_title);
		String message = AppContext.getString(StringRes.delete_reply_message);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(StringRes.delete, this);
		builder.setNegativeButton(StringRes.cancel, this);
		final Bundle bundle = new Bundle();
		bundle.putString("objectId", feed.getBinderId());
		bundle.putString("itemId", feed.getId());
		builder.setExtras(bundle);
		super.showDialog(builder.create(), DIALOG_TAG_DELETE_CHAT_REPLY);
	}

	@Override
	public void onConfirmDialogResult(DialogFragmentBase dialog) {
		super.onConfirmDialogResult(dialog);
		String dialogTag = dialog.getTag();
		if (DIALOG_TAG_DELETE_CHAT_REPLY.equals(dialogTag)) {
			if (presenter != null) {
				Bundle argument = dialog.getArguments();
				String binderId = argument.getString("objectId");
				String itemId = argument.getString("itemId");
				Feed feed = new Feed();
				feed.setObjectId(binderId);
				feed.setItemId(itemId);
				deleteChatReply(feed);
			}
		} else if (DIALOG_TAG_DELETE_BASE_OBJECT.equals(dialogTag)) {
			onDeleteBaseObject();
		}
	}

	/**
	 * Hook for the base-object delete confirmation; it does nothing here.
	 */
	protected void onDeleteBaseObject() {
	}

	protected void deleteChatReply(Feed feed) {
		// Needs both a reply target and a presenter. replyTarget is cleared only after the delete
		// is requested.
		if (replyTarget != null) {
			if (presenter != null) {
				presenter.deleteFeed(feed);
				replyTarget = null;
			}
		}
	}

	private boolean isAttachmentAllowed(Workflow binderItem) {
		return true;
	}

	/**
	 * Get binder item
	 */
	protected Workflow getBinderItem() {
		if (binder != null) {
			return binder.getWorkflow();
		} else {
			if (item != null) {
				return new Room(item.getBinderId()).getWorkflow();
			} else {
				return null;
			}
		}
	}

	/**
	 * Get version number
	 */
	protected int getVersionNumber() {
		if (item != null) {
			Room binder = new Room();
			binder.setObjectId(item.getBinderId());
			Workflow binderItem = binder.getWorkflow();
			if (binderItem != null) {
				return binderItem.getVersion();
			}
		}
		return 0;
	}

	/**
	 * Runs when the send dialog is confirmed. It repeats the sendable and version checks (version
	 * 30 or more stops it) and prepares a Transaction item before the presenter submits the step.
	 */
	private void onSendConfirmed(WorkflowStep step, Workflow binderItem, DialogInterface dialog, int which) {
		if (!WorkflowUtil.isSendable(step) || binderItem.getVersion() >= 30) {
			return;
		}

		if (!isAttachmentAllowed(binderItem)) {
			BinderActionUtil.showVersionLimitAlert(requireContext());
			return;
		}

		if (item instanceof Transaction) {
			DocuSignUtil.prepare(null, (Transaction) item);
		}
		presenter.submitStep(step);
	}

	/**
	 * Stops silently when there is no workflow, the step is not sendable or the version is at
	 * least 30. Example: version 29 reaches the dialog, version 30 returns. transactionSize is not
	 * read.
	 */
	protected void showSendConfirm(int transactionSize, WorkflowStep step) {
		Workflow binderItem = getBinderItem();
		if (binderItem == null || !WorkflowUtil.isSendable(step)) {
			return;
		}

		if (binderItem.getVersion() >= 30) {
			return;
		}

		if (!isAttachmentAllowed(binderItem)) {
			BinderActionUtil.showVersionLimitAlert(requireContext());
			return;
		}

		BinderActionUtil.showSendConfirm(
				requireContext(), BinderActionUtil.getStepName(step),
				(dialog, which) -> onSendConfirmed(step, binderItem, dialog, which));
	}

	// //////////////////////////////////////////////////////////
	// Action handlers here
	// //////////////////////////////////////////////////////////
	private void handleFeedSelected(ChatFeedItem feedVo) {
		ChatFeedItem newFeed = feedAdapter.getNextItem(feedVo);
		if (newFeed != null && feedVo != null) {
			Feed newFeedObj = newFeed.getFeed();
			Feed feed = feedVo.getFeed();
			boolean isEqual = TextUtils.equals(newFeedObj.getThreadId(), feed.getThreadId());
			if (isEqual) {
				playAudio(newFeed);
				return;
			}
		}

		if (!voiceRecording) {
			AndroidUtils.setKeepScreenOn(false, x2());
		}
	}

	protected void setInputHasFocus(boolean hasFocus) {
		if (inputController != null) {
			inputController.setInputFocus(hasFocus);
		}
	}

	/**
	 * Matches the mentions in the text against the mention adapter's items and the binder's user
	 * binder, so binder must be set.
	 */
	public List<String> getMentionUsers(String text) {
		return MentionUtils.getMentionedUsers(text, mentionAdapter.getItems(), binder.getUserBinder());
	}

	/**
	 * Drops blank text by the same spaces-and-newlines rule as sendTextMessage. Here only an edit
	 * of a type 102 editingFeed is sent; otherwise the keyboard just hides. Subclasses that send
	 * new text override sendComment.
	 */
	protected void sendInputText() {
		if (inputText == null) {
			return;
		}

		String sendText = inputText.getText().toString();
		if (TextUtils.isEmpty(sendText)
				|| TextUtils.isEmpty(sendText.replaceAll(" ", "").replaceAll("\n", ""))) {
			return;
		}

		if (editingFeed != null && editingFeed.getType() == 102) {
			if (presenter != null) {
				List<String> mentionUsers = getMentionUsers(sendText);
				presenter.editFeed(editingFeed, sendText, null, mentionUsers);
			}
		}
		ActivityNavigator.hideKeyboard(inputText.getContext(), inputText);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == IdRes.btn_close_reply) {
			clearInputAndHideKeyboard();
		} else if (id == IdRes.btn_send) {
			String text;
			if (inputText != null) {
				text = inputText.getText().toString();
			} else {
				text = "";
			}
			if (TextUtils.isEmpty(text.trim())) {
				return;
			}
			String originalText = FeedUtils.getText(replyTarget);
			if (inputText != null && TextCompareUtil.isSame(text, originalText)) {
				clearInputAndHideKeyboard();
				return;
			}
			sendComment();
			clearInputAndHideKeyboard();
		}
	}

	@Override
	public void onItemDeleted() {
		if (x2() == null) {
			return;
		}
		MXAlertDialog.Callback callback =
				new MXAlertDialog.Callback() {
					@Override
					public void onDismissed() {
						AbsFlowDetailsFragment.this.finish();
					}
				};
		MXAlertDialog.showConfirm(
				getContext(),
				getString(StringRes.flow_deleted),
				StringRes.ok,
				callback);
	}

	@Override
	public void onFileSelectorShown() {
		// Both file-selector callbacks forward the open or closed state to the input controller.
		Log.i(TAG, "onFileSelectorShown");
		if (inputController != null) {
			inputController.setFileSelectorShown(true);
		}
	}

	@Override
	public void onFileSelectorHidden() {
		Log.i(TAG, "onFileSelectorHidden");
		if (inputController != null) {
			inputController.setFileSelectorShown(false);
		}
	}

	@Override
	public void hideAttachmentPanel() {
		if (attachmentHelper != null) {
			attachmentHelper.hide();
		}
	}

	@Override
	public void onCheckAndSend(View view) {
		if (!presenter.isLocked()) {
			checkTwoFactorAuth(view);
		}
	}

	/**
	 * This and the following create and upload callbacks from the attachment helper each log and
	 * forward to the presenter, and do nothing when there is no presenter.
	 */
	@Override
	public void createWebNote(String name, String url) {
		Log.i(TAG, "createWebNote");
		if (presenter != null) {
			presenter.createWebNote(name, url, 0, 0, null);
		}
	}

	@Override
	public void createWhiteboardFile() {
		Log.i(TAG, "createWhiteboardFile");
		if (presenter != null) {
			// The whiteboard name is the whiteboard string, an underscore and the current time
			// formatted by DateTimeUtils. The two screen-size values are passed as the first two
			// arguments.
			String name = AppContext.getString(StringRes.whiteboard) + "_" + DateTimeUtils.formatNow(x2());
			int[] size = AndroidUtils.getScreenSize(x2().getApplication());
			presenter.createWhiteboard(size[0], size[1], name);
		}
	}

	@Override
	public void createVideoFile(MediaInfo.VideoInfo locations) {
		Log.i(TAG, "createVideoFile");
		if (presenter != null) {
			presenter.createVideoFile(locations);
		}
	}

	@Override
	public void createGeoLocation(MediaInfo.ImageInfo location, String title) {
		Log.i(TAG, "createGeoLocation");
		if (presenter != null) {
			presenter.createGeoLocation(location, title);
		}
	}

	@Override
	public void createRemoteDesktopFile(
			WorkflowStep step,
			Annotation annotation) {
		Log.i(TAG, "createRemoteDesktopFile");
		if (presenter != null) {
			presenter.createRemoteDesktopFile(
					step,
					annotation);
		}
	}

	@Override
	public void createUrlFile(String name, String url) {
		Log.i(TAG, "createUrlFile");
		if (presenter != null) {
			presenter.createUrlFile(name, url);
		}
	}

	@Override
	public void createImageFiles(List<MediaInfo.ImageInfo> docs) {
		Log.i(TAG, "createImageFiles");
		if (presenter != null) {
			presenter.createImageFiles(docs);
		}
	}

	@Override
	public void onCopyBinderFiles(String binderId, List<BinderFile> objects) {
		Log.i(TAG, "onCopyBinderFiles");
		if (presenter != null) {
			presenter.copyBinderFiles(binderId, objects);
		}
	}

	@Override
	public void onUriFilesSelected(BinderFolder folder, List<Uri> uris, boolean has) {
		if (presenter != null) {
			presenter.uploadUris(folder, uris, has);
		}
	}

	@Override
	public void uploadFile(BinderFolder folder, List<String> paths, boolean has) {
		Log.i(TAG, "uploadFile");
		if (presenter != null) {
			presenter.uploadFiles(folder, paths, has);
		}
	}

	@Override
	public void uploadFiles(BinderFolder folder, List<String> paths) {
		// The overload without the flag forwards false for it.
		uploadFile(folder, paths, false);
	}

	@Override
	public void onCreateAudioFeed(String data) {
		Log.i(TAG, "onCreateAudioFeed: path={}", data);
		if (presenter != null) {
			presenter.createAudioFeed(data);
		}
	}

	@Override
	public void onCompleteTodo(boolean z) {
		Log.i(TAG, "onCompleteTodo");
		if (presenter != null) {
			presenter.completeTodo(z);
		}
	}

	/**
	 * Stops playback if a player exists. The keep-screen-on flag is cleared on every API level
	 * except 26 (O).
	 */
	public void finishVoiceInput() {
		if (voiceRecorderHelper != null) {
			voiceRecorderHelper.stop();
		}
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			AndroidUtils.setKeepScreenOn(false, x2());
		}
	}

	@Override
	public void onVoiceRecordStart() {
		// Recording start is broadcast and stops any playback, so recording and playback never run
		// together. Cancel and stop only reset the flag and broadcast.
		voiceRecording = true;
		broadcastVoiceRecord(true);
		finishVoiceInput();
	}

	@Override
	public void onVoiceRecordCancel() {
		voiceRecording = false;
		broadcastVoiceRecord(false);
	}

	@Override
	public void onVoiceRecordStop() {
		voiceRecording = false;
		broadcastVoiceRecord(false);
	}

	/**
	 * Local broadcast: the ACTION_VOICE_RECORD action with the recording state as a boolean extra.
	 */
	private void broadcastVoiceRecord(boolean isRecording) {
		Intent intent = new Intent(Actions.ACTION_VOICE_RECORD);
		intent.putExtra("key_voice_message_record", isRecording);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	@Override
	public void showNetworkError() {
		AndroidUtils.showNetworkError(x2(), null);
	}

	@Override
	public void onItemCreated(Item binder) {
	}

	@Override
	public void onBinderUpdated() {
		x2().invalidateOptionsMenu();
		showEmptyView();
	}

	@Override
	public void showFeedDetail(BinderFile info) {
		// Opens the file only when a flow is known and the file entry is present with state 0,
		// using a Room built from the flow's binder id.
		if (binderFlow != null && info != null && info.getFileEntry() != null
				&& info.getFileEntry().getState() == 0) {
			Room idBinder = new Room();
			idBinder.setObjectId(binderFlow.getBinderId());
			BinderNavigator.openFile(x2(), idBinder, info);
		}
	}

	@Override
	public boolean checkRecordPermission() {
		FragmentActivity activity = x2();
		if (activity == null) {
			return false;
		}
		if (!PermissionUtil.hasPermission(
				activity, Manifest.permission.RECORD_AUDIO)) {
			permissionHelper.requestPermissions(
					activity,
					20190,
					null);
			return false;
		}
		return true;
	}

	/**
	 * Looks up the chat controller by the binder's id, so binder must be set. With a two-factor
	 * object, the selector opens only after a true verify result, and errors are only logged. With
	 * none, the selector opens at once.
	 */
	private void checkTwoFactorAuth(final View view) {
		ChatController chatController =
				(ChatController)
						UserManager.getInstance()
								.getController(binder.getBinderId(), "ChatController");

		if (chatController != null && chatController.getTwoFactorAuth() != null) {
			chatController
					.getTwoFactorAuth()
					.verify(
							view,
							new CompletionListener<Boolean>() {
								@Override
								public void onCompleted(Boolean bool) {
									Log.i(
											TAG,
											"AbsFlowDetailsFragment"
													+ " check2FA:"
													+ " onCompleted()"
													+ " called with:"
													+ " result = {}",
											bool);
									if (bool) {
										if (attachmentHelper != null) {
											attachmentHelper.showFileSelector(
													AbsFlowDetailsFragment
															.this
															.getChildFragmentManager());
										}
									}
								}

								@Override
								public void onError(int error, String errorMessage) {
									Log.e(
											TAG,
											"AbsFlowDetailsFragment"
													+ " check2FA:"
													+ " onError()"
													+ " called with:"
													+ " errorCode = {},"
													+ " errorMsg = {}",
											error,
											errorMessage);
								}
							});
		} else {
			Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
			if (attachmentHelper != null) {
				attachmentHelper.showFileSelector(getChildFragmentManager());
			}
		}
	}

	@Override
	public void onItemAction(FeedAdapter.ActionType type, ChatFeedItem item, View anchor, Object data) {
		switch (type) {
			case ATTACHMENT:
				onAttachmentClick(item);
				break;
			case AUDIO:
				playAudio(item);
				break;
			default:
				break;
		}
	}

	/**
	 * For feed types 606, 1206 and 1231 whose object is not deleted, opens the first related
	 * object next to this screen's item, cast to Task, Document2 or Transaction to match the type.
	 * A missing or empty related list opens nothing.
	 */
	private void onAttachmentClick(ChatFeedItem feed) {
		Log.i(TAG, "onAttachmentClick: feed={}", feed);
		if (feed == null) {
			return;
		}
		Feed f = feed.getFeed();
		Log.i(TAG, "onAttachmentClick: feed={}", f);
		if (f != null) {
			if (f.getType() == 606) {
				if (!f.getTask().isDeleted()) {
					List<Item> objList = f.getRelatedObjects();
					Item obj = null;
					if (objList != null && !objList.isEmpty()) {
						obj = objList.get(0);
					}
					if (obj != null) {
						BinderNavigator.openTodo(
								getContext(),
								binder,
								(Task) item,
								obj);
					}
				}
			} else if (f.getType() == 1206) {
				if (!f.getForm().isDeleted()) {
					List<Item> objList = f.getRelatedObjects();
					Item obj = null;
					if (objList != null && !objList.isEmpty()) {
						obj = objList.get(0);
					}
					if (obj != null) {
						BinderNavigator.openForm(
								getContext(),
								binder,
								(Document2) item,
								obj);
					}
				}
			} else if (f.getType() == 1231) {
				if (!f.getTransaction().isDeleted()) {
					List<Item> objList = f.getRelatedObjects();
					Item obj = null;
					if (objList != null && !objList.isEmpty()) {
						obj = objList.get(0);
					}
					if (obj != null) {
						BinderNavigator.openTransaction(
								getContext(),
								binder,
								(Transaction) item,
								obj);
					}
				}
			}
		}
	}

	@Override
	public void openBinderInfo(View view) {
		Intent intent = new Intent(Actions.ACTION_OPEN_BINDER);
		UserBinderVO userBinderVO = new UserBinderVO();
		userBinderVO.copyFrom(binder.getUserBinder());
		intent.putExtra("UserBinderVO", Parcels.wrap(userBinderVO));
		if (getFlowFeed() != null) {
			BinderFeedVO feedVO = new BinderFeedVO();
			feedVO.copyFrom(getFlowFeed());
			intent.putExtra("BinderFeedVO", Parcels.wrap(feedVO));
		}
		intent.putExtra("arg_open_todo_detail", false);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}

	@Override
	public void setEditable(boolean editable) {
		if (rootView != null) {
			SnackbarUtils.show(
					rootView,
					editable ? StringRes.message_pinned : StringRes.message_unpinned,
					0);
		} else {
			Log.w(TAG, "showPinMessage: root view is invalid!");
		}

		if (x2() != null) {
			x2().invalidateOptionsMenu();
		}
	}

	@Override
	public void onItemUpdated(ChatFeedItem item) {

		AudioItemViewHolder holder = null;
		if (recyclerView != null && feedAdapter != null) {
			int position = feedAdapter.indexOf(item);
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
				int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
				int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

				if (position >= firstVisibleItemPosition
						&& position <= lastVisibleItemPosition) {
					RecyclerView.ViewHolder vh =
							recyclerView.findViewHolderForAdapterPosition(
									position);

					if (vh != null && vh instanceof FeedItemViewHolder) {
						FeedItemViewHolder itemViewHolder = (FeedItemViewHolder) vh;
						holder = itemViewHolder.cardBinder;
					}
				}
			}
		}

		if (holder != null && holder.playButton != null && holder.playButton.getTag() == item) {
			holder.update(item);
		}
	}

	/**
	 * Sets the presenter's members first. When mentions are disabled, the adapter is not attached;
	 * otherwise typing after the mention key filters the list and dismissing resets it.
	 */
	private void bindMentionAdapter() {
		if (mentionAdapter != null && presenter != null) {
			mentionAdapter.setMembers(presenter.getMembers());
		}
		if (presenter == null || !presenter.isMentionDisabled()) {
			if (inputController != null) {
				inputController.setMentionAdapter(mentionAdapter);
			}
			if (inputText != null) {
				inputText.setAdapter(mentionAdapter);
				inputText.setOnAutoMentionedListener(
						new EmojiconAutoMentionedTextView.Listener() {
							@Override
							public void onAutoMentioned(CharSequence key) {
								if (mentionAdapter != null) {
									mentionAdapter.filter(key.toString());
								}
							}

							@Override
							public void onMentionDismissed() {
								if (mentionAdapter != null) {
									MentionUtils.reset(mentionAdapter);
								}
							}
						});
			}
		}
	}

	@Override
	public void onDialogResult(String tag, View sender) {
		if ("REMIND_DATE_PICKER".equals(tag)) {
			if (presenter != null) {
				presenter.setReminder(0L);
			}
		}
	}

	/**
	 * Opens on the given time only if it is in the future, otherwise on today, and today is also
	 * the earliest date allowed. Example: time = 0 opens on today with a plain Cancel button and
	 * no cancel listener. A non-zero time shows Remove in upper case, and cancelling clears the
	 * due date.
	 */
	public void showDatePicker(long time) {
		Calendar calendar = Calendar.getInstance();
		long currentTime = calendar.getTimeInMillis();
		if (time > currentTime) {
			calendar.setTimeInMillis(time);
		}

		DatePickerDialog dialog = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
						// The picked day goes through DateFormatter.toDueDate.
						Calendar tempCal = Calendar.getInstance();
						tempCal.set(year, monthOfYear, dayOfMonth);
						presenter.setDueDate(DateFormatter.toDueDate(tempCal.getTimeInMillis()));
					}
				}, calendar);
		dialog.setAccentColor(MaterialColors.getColor(getContext(), AttrRes.accentColor, 0));
		dialog.setOkText(getString(StringRes.ok));
		// With a due date set, the other button removes it (the due date becomes 0).
		dialog.setCancelText(time != 0 ? getString(StringRes.remove).toUpperCase(Locale.getDefault()) : getString(StringRes.cancel));
		if (time != 0) {
			dialog.setOnCancelListener(d -> presenter.setDueDate(0L));
		}
		dialog.setTitle(getString(StringRes.due_date));
		dialog.setMinDate(Calendar.getInstance());
		dialog.show(getChildFragmentManager(), "DUE_DATE_PICKER");
	}

	@Override
	public void showDatePicker() {
		// Shows the operation_failed alert with the shared callback, which clears itself on
		// dismiss so refreshView only dismisses an alert that is still open.
		if (pendingDialogCallback == null) {
			pendingDialogCallback =
					new MXAlertDialog.Callback() {
						@Override
						public void onDismissed() {
							pendingDialogCallback = null;
						}
					};
		}
		MXAlertDialog.showAlert(
				x2(),
				getString(StringRes.operation_failed),
				pendingDialogCallback);
	}

	/**
	 * Add menu items for the context menu of the header item.
	 */
	protected abstract void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

	@Override
	public void onError(final int errorCode, final String errorMsg) {
		AndroidUtils.showError(getContext(), errorCode, errorMsg);
	}

	@Override
	public void refreshView() {
		if (pendingDialogCallback != null) {
			MXAlertDialog.dismiss(pendingDialogCallback);
		}
	}

	@Override
	public void refreshSelection() {
		finish();
	}

	@Override
	public void finish() {
		if (presenter != null) {
			presenter.onClose();
		}
		ActivityNavigator.finish(x2());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == 18) {
			handleContextItem(item);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Finds the row from the menu info and stores its comment as replyTarget. Copy (1003) copies
	 * its text and clears the target. Delete (1002) confirms first when the flag is on. Edit
	 * (1001) stores the feed and opens the reply panel. Every other id, including the ones from
	 * feed types 260, 605, 606, 1206 and 1231, clears the target and goes to onExtraContextItem.
	 */
	private void handleContextItem(MenuItem item) {
		// Click on feed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ChatFeedItem f = null;
		if (feedAdapter != null) {
			f = feedAdapter.getFeedItem(info.position);
		}
		if (f == null) {
			return;
		}

		// Store target feed for other operations.
		replyTarget = ChatCodeUtil.getComment(f.getFeed());

		switch (item.getItemId()) {
			case 1003:
				if (replyTarget != null) {
					String message = FeedUtils.getCopyText(replyTarget);
					ClipboardUtil.copy(x2(), message);
					replyTarget = null;
				}
				break;
			case 1002:
			{
				// With confirmation on, replyTarget stays set while the dialog is open so that the
				// confirmed deleteChatReply can go ahead.
				if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.CONFIRM_DELETE)) {
					showDeleteReplyDialog(f.getFeed());
				} else {
					deleteChatReply(f.getFeed());
				}
			}
			break;
			case 1001:
			{
				if (replyTarget != null) {
					editingFeed = f.getFeed();
					replyMode = 1;
					showReplyPanel();
				}
			}
			break;
			default:
				replyTarget = null;
				onExtraContextItem(item, f);
				break;
		}
	}

	/**
	 * Handle extra menu item for context menu
	 */
	protected void onExtraContextItem(MenuItem item, ChatFeedItem feed) {
		// Default do nothing
	}

	/**
	 * No profile opens for a null, self or deactivated member, when the profile flag is off, or
	 * without an activity.
	 */
	public void openProfile(BinderMember member) {
		if (member == null || member.isMyself() || member.isDeactivated()) {
			return;
		}
		if (!FeatureFlags.getInstance()
				.isEnabled(
						FeatureFlags2.USER_PROFILE)) {
			return;
		}
		FragmentActivity activity = x2();
		if (activity == null) {
			return;
		}
		startActivity(ProfileDetailsActivity.createIntent(activity, member, true, true));
	}

	@Override
	public void showSearchResults(List<Feed> results) {
		if (feedAdapter == null) {
			return;
		}

		if (results != null && !results.isEmpty()) {
			for (Feed item : results) {
				if (voiceRecorderHelper != null && voiceRecorderHelper.isPlaying(item)) {
					finishVoiceInput();
				}

				feedAdapter.removeFeed(item);
			}
		}
	}

	@Override
	public void onPlaybackCompleted(ChatFeedItem feed) {
		handleFeedSelected(feed);
	}

	@Override
	public void onOperationNotSupported() {
		Log.w(TAG, "The operation not supported!");
	}


	/** The text box of the reply/edit panel, as subclasses reach it. */
	protected AutoCompleteTextView inputView;
	/** The conversation's action handler, when its chat screen keeps one. */
	protected MeetActionHandler chatController;
	/** What the conversation's chat allows, from chatController. */
	protected ChatConfig chatPermission;

	/**
	 * A mocked item is a step of a workflow template shown before its conversation exists: it is
	 * loaded through the temporary binder's view token from the arguments.
	 */
	protected boolean isMocked() {
		// True only when the arguments hold a non-empty "workflow_step_temp_binder_view_token".
		return getArguments() != null
				&& !TextUtils.isEmpty(getArguments().getString("workflow_step_temp_binder_view_token"));
	}

	/** Sends what the reply/edit panel holds. */
	protected void sendComment() {
		sendInputText();
	}

	public void showDueDateSelectDialog(long time) {
		showDatePicker(time);
	}

	@Override
	public void showFeedOptions(Flow flow) {
		// Wraps the flow into a BinderFlow made from its object id and id; null stays null.
		showFeedOptions(flow == null ? null : new BinderFlow(flow.getObjectId(), flow.getId()));
	}

	@Override
	public void setRefreshing(boolean refreshing) {
		if (refreshing) {
			showProgress();
		} else {
			hideProgress();
		}
	}

	@Override
	public void showErrorMessage(int code, String msg) {
		onError(code, msg);
	}

	@Override
	public void showContent() {
		hideProgress();
		showEmptyView();
	}

	/** Closes the screen (the item is gone or the user left it). */
	@Override
	public void showRetry() {
		finish();
	}

	@Override
	public void dismiss() {
		hideProgress();
	}

	@Override
	public void showBinderInfo(Item binderItem) {
		if (binderItem != null) {
			binder = new Room(binderItem.getBinderId());
			openBinderInfo(null);
		}
	}

	/** The header's action button (complete a to-do, start a step): the item is marked done. */
	@Override
	public void onActionButtonClicked(boolean start) {
		// The flag goes straight to onCompleteTodo as the completion value.
		onCompleteTodo(start);
	}

	/** The owner opened the assignee menu: the assignee's profile shows. */
	@Override
	public void onAssigneeMenuClickedByOwner() {
		openProfile(getAssignee());
	}

	/** Someone else opened the assignee menu: the assignee's profile shows. */
	@Override
	public void onAssigneeMenuClicked() {
		openProfile(getAssignee());
	}

	/** A signer is to be replaced: the signer's profile shows, where the owner reaches them. */
	@Override
	public void onReassign(SigningRequest signee) {
		if (signee != null && signee.getUser() instanceof BinderMember) {
			openProfile((BinderMember) signee.getUser());
		}
	}

	private BinderMember getAssignee() {
		return item instanceof TodoListItem ? ((TodoListItem) item).getAssignee() : null;
	}

	// What the flow presenter tells its view (app.action.FlowView), for subclasses whose view
	// interfaces extend it.

	public void showError(int errorCode, String message) {
		onError(errorCode, message);
	}

	public void close() {
		finish();
	}

	/**
	 * A loaded flow goes through the same path as showFeedOptions.
	 */
	public void onFlowLoaded(BinderFlow flow) {
		showFeedOptions(flow);
	}

	public void onFlowUpdated() {
		onFlowChanged();
	}

	/**
	 * Redraws the subclass views and rebinds the list.
	 */
	public void refreshFlow() {
		refreshViews();
		showEmptyView();
	}

	/**
	 * Only Item objects reach the header holder, but the list is rebound in every case.
	 */
	public void onBaseObjectUpdated(Object baseObject) {
		if (baseObject instanceof Item && detailHelper != null) {
			detailHelper.setItem((Item) baseObject);
		}
		showEmptyView();
	}

	public void onBinderSettingsLoaded() {
		updateInputVisibility();
	}

	public void onBinderThumbnailUpdated() {
		showEmptyView();
	}

	public void onWorkflowUpdated() {
		refreshViews();
	}

	/**
	 * The header allows posting only when both the new right and the presenter's canPost hold.
	 * Example: canWrite true but canPost false gives false.
	 */
	public void onCanWriteChanged(boolean canWrite) {
		if (detailHelper != null) {
			detailHelper.setCanPost(canWrite && canPost());
		}
		updateInputVisibility();
	}

	/**
	 * New members feed the mention list.
	 */
	public void setMembers(List<BinderMember> members) {
		showFiles(members);
	}

	/**
	 * New members are added to mention suggestions, and a mention popup showing one of them is
	 * closed.
	 */
	public void onMembersCreated(List<BinderMember> members) {
		showFiles(members);
		showImages(members);
	}

	public void setTags(List<BinderTag> tags) {
		updateInputVisibility();
	}

	public void setActivities(List<FeedActivity> activities) {
		// Copying into an ArrayList<Feed> compiles because FeedActivity is a Feed subtype. A null
		// list passes null, which updateFeeds ignores.
		updateFeeds(activities == null ? null : new ArrayList<Feed>(activities));
	}

	public void addActivities(List<FeedActivity> activities) {
		appendFeeds(activities == null ? null : new ArrayList<Feed>(activities));
	}

	public void updateActivities(List<FeedActivity> activities) {
		// Each activity updates its own row in place, without a full rebuild.
		if (feedAdapter != null && activities != null) {
			for (FeedActivity activity : activities) {
				feedAdapter.updateFeed(activity);
			}
		}
	}

	public void removeActivities(List<FeedActivity> activities) {
		showSearchResults(activities == null ? null : new ArrayList<Feed>(activities));
	}

	/**
	 * The next showFeeds scrolls to the end, and the input is cleared at once. The mention and
	 * member lists are not read.
	 */
	public void onMessageSent(List<String> mentions, List<BinderMember> members) {
		pendingScroll = true;
		clearInputAndHideKeyboard();
	}

	public void onPinChanged(boolean pinned) {
		setEditable(pinned);
	}

	public void onUploadFinished() {
		hideProgress();
	}

	/**
	 * Shows the same operation_failed alert as showDatePicker(), with no callback, so refreshView
	 * cannot dismiss it.
	 */
	public void showLargeFileWarning() {
		MXAlertDialog.showAlert(x2(), getString(StringRes.operation_failed), null);
	}

	public void onWhiteboardCreated(BinderFile file) {
		// A new whiteboard opens through showFeedDetail, which checks the flow and file state
		// first.
		showFeedDetail(file);
	}

	public void showInviteFailed() {
		// Reported through onError with code 0 and the operation_failed text.
		onError(0, getString(StringRes.operation_failed));
	}
}

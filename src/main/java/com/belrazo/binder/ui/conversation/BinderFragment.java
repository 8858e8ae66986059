package com.belrazo.binder.ui.conversation;

import todo.TodoDetailsFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.chat.ChatFragment2;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.common.MessageDialogs;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import app.chat.ChatBinderRef;
import app.conversation.WorkflowStepsFragment;
import app.model.Attachment;
import app.model.Attachment2;
import app.model.BinderFile;
import model.CallPeer;
import app.model.BinderMember;
import app.model.Document2;
import app.model.Feed;
import app.model.Flow;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.TodoListItem;
import app.model.UserBinder;

import res.AnimRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;

import app.meet.ResultCallback;

import config.AnnotationConfig;
import annotation.AnnotationItem;

import app.meet2.MeetsFragment;

import app.overview.CancelableLoad;

import chatcontrol.ItemRequest;
import chat.MeetActionHandler;

import app.binder.presenter.BinderMemberListener;
import app.binder.presenter.BinderPresenterImpl;
import presenter.BinderView;
import presenter.PresenterRegistry;

import fileimport.AddFileFragment;
import fileimport.FileImportFragment;

import app.core.AppContext;
import core.CoBrowseTabListener;

import mvp.DialogHost;

import app.user.ControllerRegistry;
import app.util.BinderUtil;
import util.FragmentHelper;
import app.util.JoinHelper;

import app.meet.SessionManager;

import app.config.FeatureFlags;
import features.LayoutListener;

import tracking.ActiveBinderTracker;

import registry.CallPeerParcel;
import registry.ControllerCache;

import qg.BinderEvent;
import event.BusEvent;

import app.launch.MeetLauncher;

import stats.SessionTracker;

import invite.InviteesVO;

import theme.ThemeColors;

import analytics.Analytics;
import icepick.Icepick;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;
import parcel.ParcelUtils;

public class BinderFragment extends AddFileFragment<BinderPresenterImpl>
        implements BinderView, View.OnClickListener, TabLayout.OnTabSelectedListener,
        DialogHost.DialogListener, BinderMemberListener, FileImportFragment.ParentCallback {
    private static final String TAG = "BinderFragment";

    private int counter = 0;

    /**
     * Holds the selected tab's id, which is matched against Tab.getId() and not its position: 0
     * chat, 1 files, 2 actions, 3 workflow steps. Icepick restores it after recreation, and on a
     * fresh start onCreate sets it from the arguments.
     */
    int mSelectedTab = 0;

    String mCurrentFragmentTag;

    protected TabLayout tabLayout;
    private ChatFragment2 chatFragment;
    private FilesFragment filesFragment;
    private ActionsFragment actionsFragment;
    private WorkflowStepsFragment flowFragment;

    /**
     * The tab fragment the container shows now. showTabFragment hides it before showing the next
     * one, and onCreate reads it back from the container after recreation.
     */
    private Fragment currentFragment;
    private View contentView;
    /**
     * Looked up in ControllerCache by this binder's board id in onActivityCreated. When it is
     * null, or has no listener, item opens and back requests fall through to this fragment's own
     * navigation.
     */
    private MeetActionHandler chatController;
    /** This chat's controller while it shows, registered as its "ChatController" for other screens to act through. */
    private MeetActionHandler chatHandler;
    /**
     * The binder chatHandler was registered under. switchToBinder replaces userBinder, so
     * onDestroy uses this field to unregister the same entry.
     */
    private UserBinder chatHandlerBinder;
    private AnnotationConfig chatConfig;
    private ContextThemeWrapper themeContext;
    private Task pendingTodo = null;
    private Boolean openTodoDetail = true;

    /**
     * The entity lookup started by loadEntityFeed. cancelFeedLoading cancels it and sets it to
     * null once a result or an error arrives.
     */
    private CancelableLoad feedTask = null;
    /**
     * Ids waiting for the binder. Each open method stores its id in its own field while
     * binderReady is false, and onBinderReady replays every one that is not null.
     */
    private String pendingFeedId = null;
    private String pendingPageId = null;
    private String pendingFileId = null;
    private String pendingTodoId = null;
    private String pendingSignatureId = null;
    /**
     * Set by onBinderReady and cleared by prepareView. It decides whether the open methods act at
     * once or queue the id.
     */
    private boolean binderReady = false;
    /**
     * Set by onBinderUpToDate. It lets notifyFeedNotFound show the error dialog at once instead of
     * scheduling another retry.
     */
    private boolean binderUpToDate = false;
    /**
     * A delayed retry that scrolls to a feed. Its background step does nothing, so it only acts as
     * a timer, and onSuccess then scrolls to pendingFeedId. notifyFeedNotFound schedules it 20
     * seconds out, and onStop and onBinderUpToDate cancel it.
     */
    private final ThreadHelper.Task<Object> scrollTask = new ThreadHelper.Task<Object>() {

        @Override
        public Object doInBackground() throws Throwable {
            return null;
        }

        @Override
        public void onSuccess(Object result) {
            if (pendingFeedId != null) {
                scrollToFeedById(pendingFeedId);
            }
        }

        @Override
        public void onFail(Throwable e) {

        }

        @Override
        public void onCancel() {

        }
    };

    private Attachment whiteboardData;

    /**
     * A subclass may return false so that phone layouts inflate with the plain inflater and no
     * theme wrapper.
     */
    protected boolean shouldUseThemeWrapper() {
        return true;
    }

    @Override
    public Context getContext() {
        // Once onCreateView has built the theme wrapper, dialogs and broadcasts created from
        // getContext use the themed context. Before that, the usual fragment context is returned.
        if (themeContext != null) {
            return themeContext;
        }
        return super.getContext();
    }

    @Override
    public void notifyBinderUpdated() {
        Intent intent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onBinderReady() {
        // binderReady must be set first, because each open method checks it and would otherwise
        // store its id again instead of opening it. Each replay clears its own pending field.
        binderReady = true;
        if (pendingFeedId != null) {
            scrollToFeedById(pendingFeedId);
        }
        if (pendingPageId != null) {
            openPageItem(pendingPageId);
        }
        if (pendingFileId != null) {
            openFileItem(pendingFileId);
        }
        if (pendingTodoId != null) {
            openTodoItem(pendingTodoId);
        }
        if (pendingSignatureId != null) {
            openSignatureItem(pendingSignatureId);
        }
    }

    @Override
    public void onBinderUpToDate() {
        binderUpToDate = true;
        Log.d(TAG, "onBinderUpToDate()");
        // Only when the caller asked for a warning: the delayed retry is cancelled and the scroll
        // runs now. A feed that is still missing then reaches notifyFeedNotFound with
        // binderUpToDate already true, so the dialog shows.
        if (getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false)) {
            ThreadHelper.cancel(scrollTask);
            if (pendingFeedId != null) {
                scrollToFeedById(pendingFeedId);
            }
        }
    }

    @Override
    public void notifyFeedNotFound(long sequence) {
        // The objectType and objectSequence arguments name the entity the feed belongs to. For a
        // board type 100 binder with both set, the entity is looked up directly instead of
        // broadcasting and warning.
        String objectType = getArguments().getString("objectType", "");
        long objectSequence = getArguments().getLong("objectSequence", 0L);
        if (userBinder != null && userBinder.isBoardType100() && !TextUtils.isEmpty(objectType) && objectSequence != 0L) {
            loadEntityFeed(objectType, objectSequence);
        } else {
            Intent intent = new Intent("action_feed_not_found");
            intent.putExtra("entity_sequence", sequence);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            boolean showWarning = getArguments() != null
                    && getArguments().getBoolean("show_no_feed_found_warning", false);
            Log.d(TAG,
                    "notifyFeedNotFound(), showFeedNotFoundWarning={}, mBinderUpToDate={}, scrollToFeedTask is done={}",
                    showWarning, binderUpToDate, scrollTask.isDone());
            // With the warning requested, a synced binder means the feed is truly missing and the
            // dialog shows. An unsynced binder stores the sequence and retries in 20 seconds, but
            // once scrollTask has run, no further retry is scheduled.
            if (showWarning) {
                if (binderUpToDate) {
                    showErrorDialog(getContext());
                } else if (!scrollTask.isDone()) {
                    // Retry the scroll once the binder had time to sync
                    pendingFeedId = String.valueOf(sequence);
                    ThreadHelper.executeByCpuWithDelay(scrollTask, 20L, TimeUnit.SECONDS);
                }
            }
        }
    }

    @Override
    public void onBinderLoaded() {
        restoreSelectedTab();
        if (pendingTodo != null && openTodoDetail) {
            openItem(pendingTodo);
        }
        // The binder is marked current again on load, alongside the same calls in onCreate and
        // onStart.
        if (userBinder != null) {
            AppContext.getInstance().setCurrentUserBinder(userBinder);
        }
    }

    private void updateBadges() {
        if (chatController != null && chatController.getPendingItems() != null
            && !chatController.getPendingItems().isEmpty()) {
            for (AnnotationItem item : chatController.getPendingItems()) {
                if (item.getState() != 0) {
                    item.getState();
                }
            }
        }
    }

    private void updateTabs() {
        Log.d(TAG, "updateTabs: ");
    }

    private void cancelFeedLoading() {
        if (feedTask != null) {
            feedTask.cancel();
            feedTask = null;
        }
    }

    /**
     * Looks up the entity by board id, type and sequence. A null item means it cannot be reached
     * and is shown in an alert that cannot be cancelled, while an error only ends the load. An
     * empty type starts nothing.
     */
    private void loadEntityFeed(String type, long sequence) {
        if (!TextUtils.isEmpty(type)) {
            feedTask = new CancelableLoad(userBinder.getBoardId(), type, sequence, new ResultCallback<Item>() {
                @Override
                public void onSuccess(Item item) {
                    cancelFeedLoading();
                    if (item == null) {
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle(getString(StringRes.FEED_NOT_FOUND_ALERT))
                                .setMessage(StringRes.FEED_NO_LONGER_ACCESSIBLE_ALERT)
                                .setCancelable(false)
                                .setPositiveButton(StringRes.Close, null)
                                .show();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    cancelFeedLoading();
                }
            });
            feedTask.start();
        }
    }

    /**
     * Returns true only for one or more ASCII digits: "1024" gives true, and "-5", "a1", an empty
     * string or null give false. Numeric ids are treated as sequences for openItemByType, and all
     * others as item ids.
     */
    private boolean isNumericId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        return id.matches("[0-9]+");
    }

    @Override
    public void scrollToFeed(Task binderTodo) {
        if (binderTodo != null && this.userBinder != null
                && binderTodo.getBinderId().equals(this.userBinder.getBoardId())) {
            openItem(binderTodo);
            return;
        }
        Log.w(TAG, "scrollToFeed: not this binder, skip!");
    }

    public void scrollToFeedById(String feedId) {
        Log.d(TAG, "scrollToFeed(), feedId={}", feedId);
        // Before the binder is ready, the id is stored for onBinderReady to replay. A numeric id
        // is loaded as a feed sequence; any other id is sent as a Feed in a type 128 BusEvent on
        // EventBus.
        if (!binderReady) {
            pendingFeedId = feedId;
        } else {
            pendingFeedId = null;
            if (isNumericId(feedId)) {
                openItemByType("feed", Long.parseLong(feedId));
            } else {
                Item feed = new Feed();
                feed.setId(feedId);
                feed.setBinderId(userBinder.getBoardId());
                BusEvent event = new BusEvent(feed, 128);
                EventBus.getDefault().post(event);
            }
        }
    }

    @Override
    public void openFeedItem(BinderFile item) {
        final Room room = new Room();
        room.setBinderId(userBinder.getBoardId());
        Attachment2 attachment = item.getAttachment();
        // A file whose attachment type is 20 opens in the feed viewer. Any other file, including
        // one without an attachment, opens as a document.
        if (attachment != null && attachment.getType() == 20) {
            BinderNavigator.openFeed(getHostActivity(), room, item, true, true, true);
        } else {
            BinderNavigator.openDocument(getHostActivity(), room, item);
        }
    }

    @Override
    public void postFeedEvent(Feed feed) {
        if (feed != null) {
            BusEvent event = new BusEvent(feed, 128);
            // Posting it sticky means a subscriber that registers later still receives the last
            // event of this type.
            EventBus.getDefault().postSticky(event);
        }
    }

    public void openSignatureItem(String signatureId) {
        // Follows the same queue-then-open pattern as scrollToFeedById. A non-numeric id builds a
        // Document2 for this binder and opens the share flow for it.
        if (!binderReady) {
            pendingSignatureId = signatureId;
        } else {
            pendingSignatureId = null;
            if (isNumericId(signatureId)) {
                openItemByType("signature", Long.parseLong(signatureId));
            } else {
                Document2 document = new Document2();
                document.setId(signatureId);
                document.setBinderId(userBinder.getBoardId());
                shareDocument(document);
            }
        }
    }

    @Override
    public void finishIfNeeded() {
        // Only phone layouts finish the host activity here.
        if (AndroidUtils.isPhoneLayout(this.getHostActivity())) {
            this.getHostActivity().finish();
        }

    }

    public boolean openItem(TodoListItem item) {
        return this.openBinderItem(item, false);
    }

    public boolean openBinderItem(TodoListItem item, boolean keepKeyboard) {
        BusEvent event = new BusEvent(108);
        event.setItem(item);
        Bundle itemExtras = new Bundle();
        itemExtras.putInt("arg_start_from_tag", 2);
        event.setExtras(itemExtras);
        EventBus.getDefault().post(event);

        final Bundle extras = new Bundle();
        if (item instanceof Task) {
            BinderTodoVO todo = new BinderTodoVO();
            todo.copyFrom((Task) item);
            extras.putParcelable("BinderTodoVO", Parcels.wrap(todo));
            extras.putBoolean("extra_need_clear_focus_for_edittext", true);
            ActivityNavigator.openFragment(getHostActivity(),
                    BinderNavigator.typeForId(8),
                    TodoDetailsFragment.class.getName(), extras, "TodoDetailsFragment");
            return false;
        } else if (item instanceof Flow) {
            BinderFlowVO flow = new BinderFlowVO();
            flow.copyFrom((Flow) item);
            extras.putParcelable("BinderFlowVO", Parcels.wrap(flow));
            BinderNavigator.openFlowSelected(getHostActivity(), (Flow) item, false, keepKeyboard);
            return false;
        }
        return false;
    }

    @Override
    public void onEntitiesSelected(ArrayList<EntityVO> items) {

    }

    public void openTodoItem(String todoId) {
        if (!binderReady) {
            pendingTodoId = todoId;
        } else {
            // A non-numeric id becomes a Task that goes through openTodo, so a chat controller's
            // listener is given the item before this fragment navigates.
            pendingTodoId = null;
            if (isNumericId(todoId)) {
                openItemByType("todo", Long.parseLong(todoId));
            } else {
                Task todo = new Task();
                todo.setId(todoId);
                todo.setBinderId(userBinder.getBoardId());
                openTodo(todo);
            }
        }
    }

    @Override
    public void openTodo(TodoListItem item) {
        // Keeps the keyboard open, unlike openItem, which passes false.
        openItemDetail(item, true);
    }

    public void openPageItem(String pageId) {
        if (!binderReady) {
            pendingPageId = pageId;
        } else {
            pendingPageId = null;
            if (isNumericId(pageId)) {
                openItemByType("page", Long.parseLong(pageId));
            } else {
                Page page = new Page();
                page.setId(pageId);
                page.setBinderId(userBinder.getBoardId());
                openPageDetail(page);
            }
        }
    }

    public void openFileItem(String fileId) {
        if (!binderReady) {
            pendingFileId = fileId;
        } else {
            pendingFileId = null;
            // A non-numeric file id opens as a Page detail with that id, the same way openPageItem
            // handles pages.
            if (isNumericId(fileId)) {
                openItemByType("file", Long.parseLong(fileId));
            } else {
                Page page = new Page();
                page.setId(fileId);
                page.setBinderId(userBinder.getBoardId());
                openPageDetail(page);
            }
        }
    }

    @Override
    public void openItemDetail(TodoListItem item, boolean keepKeyboard) {
        // When a chat controller with a listener exists, it takes the item as an ItemRequest and
        // this fragment does not navigate.
        if (chatController != null) {
            if (chatController.getListener() != null) {
                chatController.getListener().onAction(null, new ItemRequest(item));
                return;
            }
        }
        this.openBinderItem(item, keepKeyboard);
    }

    @Override
    public void onConfirmDialogResult(DialogFragmentBase dialogFragment) {
        super.onConfirmDialogResult(dialogFragment);
        // Reacts only to the dialog from openTargetBinderAfterCopied. Its arguments carry the
        // target binder, which is rebroadcast as ACTION_OPEN_BINDER.
        if ("jump_to_target_binder".equals(dialogFragment.getTag())) {
            Parcelable vo = dialogFragment.getArguments().getParcelable(UserBinderVO.class.getSimpleName());
            Intent intent = new Intent(CoBrowseTabListener.ACTION_OPEN_BINDER);
            intent.putExtra(UserBinderVO.class.getSimpleName(), vo);
            LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
        }
    }

    public UserBinderVO getUserBinderVO() {
        // Returns null without arguments or without this entry. onCreate calls toUserBinder on the
        // result, so this argument is required there.
        if (getArguments() == null) {
            return null;
        }
        return (UserBinderVO) Parcels.unwrap(getArguments().getParcelable(UserBinderVO.class.getSimpleName()));
    }

    @Override
    public void openPageDetail(Page page) {
        Room room = new Room();
        room.setBinderId(userBinder.getBoardId());
        BinderNavigator.openDocument(getHostActivity(), room, page);
    }

    public void openFlowDetail(Flow flow) {
        Log.i(TAG, "openFlowDetail: flow={}", flow);
        BinderNavigator.openFlow(getContext(), flow, false);
    }

    @Override
    public void openItemByType(String type, long sequence) {
        long seq = sequence;
        String paramType = type;
        if (sequence == -1) {
            final Bundle args = getArguments();
            seq = getArguments().getLong("feed_sequence", -1);
            paramType = args.getString("type", "");
        }
        if (seq == -1 || TextUtils.isEmpty(paramType)) {
            return;
        }

        if (paramType.equals("flow")) {
            presenter.loadEntity("flow", seq);
        } else if (paramType.equals("todo")) {
            presenter.loadEntity("todo", seq);
        } else if (paramType.equals("feed")) {
            presenter.loadEntity("feed", seq);
        } else if (paramType.equals("page")) {
            presenter.loadEntity("page", seq);
        } else if (paramType.equals("file")) {
            presenter.loadEntity("file", seq);
        } else if (paramType.equals("signature")) {
            presenter.loadEntity("signature", seq);
        }
    }

    @Override
    public void onFlowSelected(Flow flow) {
        this.openFlowDetail(flow);
    }

    @Override
    public void switchToTab(int tabIndex) {
        Log.d(TAG, "switchToTab: tabIndex={}", tabIndex);
        selectTab(tabIndex);
    }

    @Override
    public void openBinderSettings() {
        ActivityNavigator.showHelp(getContext());
    }

    @Override
    public void shareDocument(Document2 document) {
        BinderNavigator.shareDocument(requireActivity(), userBinder.getBoardId(), document);
    }

    @Override
    public void refreshFiles() {
        if (filesFragment != null) {
            filesFragment.reload();
        }
    }

    @Override
    public void navigateToAudioCall(CallPeer peer) {
        // Without a peer there is no one to call, so the method only logs a warning and returns.
        if (peer == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new CallPeerParcel(peer));
        BinderNavigator.startAudioCall(getHostActivity(), null, bundle);
    }

    /**
     * Compares tab.getId() with the position instead of using the index. Tabs are added only under
     * conditions, so indexes shift, and the files tab may be absent. Returns null when nothing
     * matches or before the view exists.
     */
    private TabLayout.Tab findTabForPosition(int position) {
        if (tabLayout == null) {
            return null;
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && tab.getId() == position) {
                return tab;
            }
        }
        return null;
    }

    private void selectTab(int tabIndex) {
        // Looks the tab up by id. Selecting a tab that is not yet selected fires onTabSelected,
        // which swaps the fragment. An id with no tab, such as 1 when the files tab was not added,
        // changes nothing.
        if (tabLayout == null) {
            return;
        }
        TabLayout.Tab tab = findTabForPosition(tabIndex);
        if (tab != null) {
            tabLayout.selectTab(tab);
        }
    }

    @Override
    public void onBackRequested() {
        // A chat controller's other listener takes the back request when one is set. Otherwise, on
        // a phone with the host not already finishing, the host finishes unless the arguments set
        // finish_on_deleted to false.
        if (chatController != null) {
            if (chatController.getOtherListener() != null) {
                chatController.getOtherListener().onTriggered(null);
                return;
            }
        }
        if (AndroidUtils.isPhoneLayout(getHostActivity()) && !getHostActivity().isFinishing()) {
            if (shouldFinishOnDeleted()) {
                getHostActivity().finish();
            }
        }
    }

    @Override
    public boolean handleBackPress() {
        boolean handled = false;
        // The visible tab's fragment gets the back press first, chosen by mSelectedTab: 0
        // collapses chat panels, 1 goes to files, 2 to actions, and 3 has no handler here.
        if (this.mSelectedTab == 0) {
            if (this.chatFragment != null) {
                handled = this.chatFragment.collapseOpenPanels();
            }
        } else if (this.mSelectedTab == 1) {
            if (this.filesFragment != null) {
                handled = this.filesFragment.onBackPressed();
            }
        } else if (this.mSelectedTab == 2) {
            if (this.actionsFragment != null) {
                handled = this.actionsFragment.onBackPressed();
            }
        }

        Fragment todoDetailFragment = FragmentHelper.findByTag(
                this.getChildFragmentManager(),
                "todo_detail_fragment_tag"
        );
        if (todoDetailFragment != null && !todoDetailFragment.isHidden()) {
            FragmentHelper.removeFragment(
                    this.getChildFragmentManager(),
                    todoDetailFragment,
                    AnimRes.fragment_exit
            );
            handled = true;
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate has set userBinder and onViewCreated has built tabLayout. A
        // controller config with tabs hidden hides the whole tab bar.
        chatController = (MeetActionHandler) ControllerCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getConfig();
        }
        if (chatConfig != null && !chatConfig.isTabsVisible()) {
            tabLayout.setVisibility(View.GONE);
        }
        updateTabs();
        updateBadges();
        if (chatFragment != null) {
            chatFragment.setDelegate(this);
        }
        // The presenter only gets this view here, after tabLayout exists, which onBinderLoaded
        // reads through restoreSelectedTab.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Request 124 carries the selected invitees, and
        // request 133 carries a meeting picked from the calendar, which is joined or opened
        // depending on the join_meer_flag extra.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode != 124) {
            if (requestCode == 133) {
                Bundle extras = data.getExtras();
                boolean joinMeet = data.getBooleanExtra("join_meer_flag", false);
                if (presenter != null) {
                    UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(extras.getParcelable("arg_meet_from_calendar"));
                    if (binderVO != null) {
                        UserBinder meetBinder = binderVO.toUserBinder();
                        if (joinMeet) {
                            MeetLauncher.prepareJoin(meetBinder);
                            // When JoinHelper takes over the join, the presenter is not asked to
                            // join.
                            if (JoinHelper.interceptJoin(meetBinder, getHostActivity())) {
                                return;
                            }
                            presenter.joinMeeting(meetBinder);
                        } else {
                            presenter.openMeeting(meetBinder);
                        }
                    }
                }
            }
        } else if (data != null) {
            InviteesVO invitees = (InviteesVO) data.getParcelableExtra(InviteesVO.EXTRA_INVITEES);
            if (presenter != null) {
                presenter.onInviteesSelected(invitees);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        Bundle args = this.getArguments();
        // getUserBinderVO must return a value here, since toUserBinder is called on it straight
        // away.
        userBinder = this.getUserBinderVO().toUserBinder();
        if (userBinder != null) {
            AppContext.getInstance().setCurrentUserBinder(userBinder);
        }

        FragmentManager fm = super.getChildFragmentManager();
        // After recreation the child manager still holds the tab fragments. They are reattached to
        // the fields by tag, so createTabFragment reuses them instead of making duplicates.
        if (savedInstanceState != null) {
            Fragment f = fm.findFragmentByTag(getTabFragmentTag(0));
            if (f instanceof ChatFragment2) {
                this.chatFragment = (ChatFragment2) f;
            }

            f = fm.findFragmentByTag(getTabFragmentTag(1));
            if (f instanceof FilesFragment) {
                this.filesFragment = (FilesFragment) f;
            }

            f = fm.findFragmentByTag(getTabFragmentTag(2));
            if (f instanceof ActionsFragment) {
                this.actionsFragment = (ActionsFragment) f;
            }
        }

        this.currentFragment = fm.findFragmentById(IdRes.tab_content_container);
        // Restores mSelectedTab after recreation. On a fresh start the block below picks it
        // instead, with arg_jump_to_tab taking precedence over getInitialTab.
        Icepick.restoreInstanceState(this, savedInstanceState);
        Log.i(TAG, "Open binder: {}", this.userBinder.getBoardId());

        presenter = new BinderPresenterImpl();
        presenter.attachBinder(this.userBinder);
        if (savedInstanceState == null) {
            if (args.containsKey("arg_jump_to_tab")) {
                this.mSelectedTab = (args.getInt("arg_jump_to_tab"));
            } else {
                this.mSelectedTab = getInitialTab();
            }
        }

        Log.i(TAG, "onCreate: mSelectedTab={}", mSelectedTab);

        if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO binderTodoVO = (BinderTodoVO) Parcels.unwrap(args.getParcelable("BinderTodoVO"));
            if (binderTodoVO != null) {
                pendingTodo = binderTodoVO.toBinderTodo();
            }
            openTodoDetail = args.getBoolean("arg_open_todo_detail", true);
        }

        // onDestroy balances this registration. The EventBus registration below is what delivers
        // BinderEvent to processEvents.
        chatHandler = new MeetActionHandler(new ChatBinderRef(userBinder));
        chatHandlerBinder = userBinder;
        ControllerRegistry.getInstance().register(userBinder.getBoardId(), "ChatController", chatHandler);
        SessionTracker.start(this.userBinder.getBoardId());
        EventBus.getDefault().register(this);
        PresenterRegistry.register(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Tablets, and any class that keeps shouldUseThemeWrapper returning true, inflate through
        // a theme wrapper. It is kept in themeContext so that getContext returns it from then on.
        if (AndroidUtils.isTabletLayout(getHostActivity()) || shouldUseThemeWrapper()) {
            themeContext = new ContextThemeWrapper(super.getContext(), ThemeColors.getInstance().getTheme(super.getContext()));
            LayoutInflater localInflater = inflater.cloneInContext(themeContext);
            view = localInflater.inflate(LayoutRes.li_binder_view, container, false);
        } else {
            view = inflater.inflate(LayoutRes.li_binder_view, container, false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate. The controller is unregistered with
        // chatHandlerBinder because switchToBinder may have replaced userBinder since then.
        ActiveBinderTracker.getInstance().setActiveBinderId(null);
        EventBus.getDefault().unregister(this);
        ControllerRegistry.getInstance().unregister(chatHandlerBinder.getBoardId(), "ChatController", chatHandler);
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }
        this.pendingTodo = null;
        MessageDialogs.dismissAll(getHostActivity());
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Registers the presenter again on every resume, not only in onCreate.
        PresenterRegistry.register(presenter);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Marks this binder as current and active while the fragment is started. onStop clears the
        // current binder and onDestroy clears the active id.
        if (userBinder != null) {
            AppContext.getInstance().setCurrentUserBinder(userBinder);
            ActiveBinderTracker.getInstance().setActiveBinderId(userBinder.getBoardId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        AppContext.getInstance().setCurrentUserBinder(null);
        //cancel the scroll to item task
        ThreadHelper.cancel(scrollTask);
    }

    @Override
    public void openSettings(String tab) {
        Bundle extras = new Bundle();
        // The settings screen gets this binder as a wrapped UserBinderVO under the key chat. The
        // tab argument is not passed on.
        extras.putParcelable("chat", ParcelUtils.wrap(UserBinderVO.fromUserBinder(userBinder)));
        BinderNavigator.openSettings(this.getContext(), extras);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabLayout.Tab tab;
        // Tabs are added in the order chat, files, then either workflow steps (id 3) for board
        // type 100 binders or actions (id 2). Each tab carries an id so that later lookups use
        // ids, not positions, and the tab matching mSelectedTab is added as selected.
        this.tabLayout = (TabLayout) view.findViewById(IdRes.tab_layout);
        this.tabLayout.addOnTabSelectedListener(this);
        Log.d(TAG, "onViewCreated: mSelectedTab={}", mSelectedTab);
        tab = this.tabLayout.newTab();
        tab.setText(StringRes.BINDER_CHAT);
        tab.setId(0);
        tab.setContentDescription(StringRes.BINDER_CHAT);
        this.tabLayout.addTab(tab, this.mSelectedTab == 0);

        if (shouldShowFilesTab()) {
            tab = this.tabLayout.newTab();
            tab.setText(StringRes.FILES);
            tab.setId(1);
            tab.setContentDescription(StringRes.FILES);
            this.tabLayout.addTab(tab, this.mSelectedTab == 1);
        }

        if (this.userBinder != null && this.userBinder.isBoardType100()) {
            boolean selected = false;
            tab = this.tabLayout.newTab();
            tab.setText(StringRes.TODO_TABLE_HEADER_FLOWS);
            tab.setId(3);
            tab.setContentDescription(StringRes.TODO_TABLE_HEADER_FLOWS);
            selected = this.mSelectedTab == 3;
            this.tabLayout.addTab(tab, selected);
        } else if (shouldShowActionsTab()) {
            tab = this.tabLayout.newTab();
            tab.setText(StringRes.Actions);
            tab.setId(2);
            tab.setContentDescription(StringRes.Actions);
            this.tabLayout.addTab(tab, this.mSelectedTab == 2);
        }

        // The bar shows only when there is more than one tab, so a chat-only binder hides it.
        this.tabLayout.setVisibility(this.tabLayout.getTabCount() > (true ? 1 : 0) ? View.VISIBLE : View.GONE);
        this.contentView = view.findViewById(IdRes.content_view);
        this.contentView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> BinderFragment.this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only vertical moves are reported: the new top and the content view's on-screen y go to
        // the layout listener, when one is set.
        if (top != oldTop && LayoutListener.get() != null) {
            int[] location = new int[2];
            this.contentView.getLocationOnScreen(location);
            LayoutListener.get().onContentLayoutChanged(top, location[1]);
        }

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab's id, not its index, picks the fragment. The files and actions tabs make the app
        // bar lift on scroll of their lists, and other tabs clear the target with NO_ID.
        int type = tab.getId();
        this.showTabFragment(type);
        if (this.getHostActivity() != null) {
            AppBarLayout abl = (AppBarLayout) this.getHostActivity().findViewById(IdRes.app_bar_layout);
            if (abl != null) {
                if (type == 1) {
                    abl.setLiftOnScrollTargetViewId(IdRes.files_list);
                } else if (type == 2) {
                    abl.setLiftOnScrollTargetViewId(IdRes.actions_list);
                } else {
                    abl.setLiftOnScrollTargetViewId(View.NO_ID);
                }
            }
        }

        if (type == 1) {
            Analytics.getInstance().logEvent("binder_view", "files_tab");
        } else if (type == 2) {
            Analytics.getInstance().logEvent("binder_view", "actions_tab");
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private boolean shouldShowFilesTab() {
        // Hidden for ACD binders, when the chat config is disabled, or when the feature flag is
        // off. chatConfig is only read in onActivityCreated, which runs after onViewCreated, so on
        // first creation it is still null and does not hide the tab.
        return (this.userBinder == null || !this.userBinder.isAcd()) && (this.chatConfig == null || this.chatConfig.isEnabled()) && FeatureFlags.isFilesTabEnabled();
    }

    private void restoreSelectedTab() {
        Log.i(TAG, "The initial selected tab is: {}", this.mSelectedTab);
        // If the tab already selected has id mSelectedTab, only its fragment is shown. Otherwise
        // that tab is selected, and its fragment is shown through onTabSelected; if no tab has
        // that id, nothing changes.
        int currentTabIndex = this.tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = this.tabLayout.getTabAt(currentTabIndex);
        if (tab != null && tab.getId() == this.mSelectedTab) {
            this.showTabFragment(this.mSelectedTab);
        } else {
            selectTab(this.mSelectedTab);
        }
    }

    private void showTabFragment(int tabType) {
        // A tab type of -1 means no tab.
        if (tabType == -1) {
            return;
        }
        ActivityNavigator.dismissKeyboard(getHostActivity());
        this.mSelectedTab = tabType;
        Log.i(TAG, "Switch to tab: {}", this.mSelectedTab);
        FragmentManager fm = this.getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is tagged with its simple class name on add. getTabFragmentTag returns the
        // same names, so later switches find it and show it instead of adding another.
        String tag = getTabFragmentTag(this.mSelectedTab);
        if (this.currentFragment != null) {
            ft.hide(this.currentFragment);
        }

        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null && fragment.isAdded()) {
            ft.show(fragment);
        } else {
            fragment = this.createTabFragment(this.mSelectedTab);
            ft.add(IdRes.tab_content_container, fragment, fragment.getClass().getSimpleName());
        }
        this.currentFragment = fragment;
        ft.commit();
    }

    protected int getInitialTab() {
        if (this.getArguments() == null) {
            return 0;
        }
        // Without this argument the chat tab, id 0, opens first.
        return this.getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
    }

    private boolean shouldFinishOnDeleted() {
        if (this.getArguments() == null) {
            return true;
        }
        return this.getArguments().getBoolean("finish_on_deleted", true);
    }

    private boolean shouldShowActionsTab() {
        // Personal binders never get the actions tab. Other binders need an account that is not
        // free and the feature flag turned on.
        if (this.userBinder != null && BinderUtil.isPersonalBinder(this.userBinder)) {
            return false;
        }
        return !SessionManager.getInstance().getAccount().getProfile().isFreeAccount() && FeatureFlags.isActionsTabEnabled();
    }

    protected Fragment createTabFragment(int tabType) {
        Bundle args;
        switch (tabType) {
            case 0:

                // Each tab fragment is made once with this fragment's own arguments and then
                // reused from its field.
                if (this.chatFragment == null) {
                    this.chatFragment = new ChatFragment2();
                    args = this.getArguments();
                    // A non-numeric pending feed id is handed to the chat as a BinderFeedVO
                    // argument and cleared, so the chat scrolls to that feed itself. The Bundle
                    // written here is this fragment's own arguments.
                    if (pendingFeedId != null && !isNumericId(pendingFeedId)) {
                        EntityVO feedToScroll = new BinderFeedVO();
                        feedToScroll.setItemId(pendingFeedId);
                        feedToScroll.setObjectId(userBinder.getBoardId());
                        args.putParcelable("BinderFeedVO", Parcels.wrap(feedToScroll));
                        pendingFeedId = null;
                    }
                    this.chatFragment.setArguments(args);
                    Log.i(TAG, "First time to init chat fragment");
                }

                this.chatFragment.setUserVisibleHint(true);
                this.chatFragment.setDelegate(this);
                return this.chatFragment;
            case 1:
                if (this.filesFragment == null) {
                    this.filesFragment = FilesFragment.newInstance();
                    this.filesFragment.setArguments(this.getArguments());
                }
                this.filesFragment.setUserVisibleHint(true);
                return this.filesFragment;
            case 2:
                if (this.actionsFragment == null) {
                    this.actionsFragment = new ActionsFragment();
                    this.actionsFragment.setArguments(this.getArguments());
                }
                this.actionsFragment.setUserVisibleHint(true);
                return this.actionsFragment;
            case 3:
                if (this.flowFragment == null) {
                    this.flowFragment = new WorkflowStepsFragment();
                    this.flowFragment.setArguments(this.getArguments());
                }
                this.flowFragment.setUserVisibleHint(true);
                return this.flowFragment;
            // An unknown type yields null.
            default:
                return null;
        }
    }

    /**
     * Returns the same simple class names that showTabFragment uses as tags when it adds a
     * fragment.
     */
    protected String getTabFragmentTag(int position) {
        switch (position) {
            case 0:
                return ChatFragment2.class.getSimpleName();
            case 1:
                return FilesFragment.class.getSimpleName();
            case 2:
                return ActionsFragment.class.getSimpleName();
            case 3:
                return WorkflowStepsFragment.class.getSimpleName();
            default:
                return null;
        }
    }

    private void showErrorDialog(Context ctx) {
        new MaterialAlertDialogBuilder(ctx)
                .setTitle(StringRes.FEED_NOT_FOUND_TITLE)
                .setMessage(StringRes.FEED_ALERT_MESSAGE)
                .setPositiveButton(StringRes.Close, null)
                .show();
    }

    @Override
    public void onInviteSentFailed(int errorCode, String errorMessage) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, errorMessage);
    }

    @Override
    public void onTitleChanged(String title) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onNewCount(int count) {

    }

    @Override
    public void onBinderChanged(boolean isLoading) {
        updateTabs();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (!visible) {
            if (chatConfig != null) {
                chatConfig.isTabsVisible();
            }
        }
    }

    @Override
    public void onRoomChanged(Room room) {
    }

    private void switchToBinder(UserBinder newBinder) {
        // Replaces only the presenter. The old one is detached and cleaned up, and the arguments
        // are rewritten so that recreation restores the new binder. Tabs, child fragments and the
        // registered chatHandler stay as they were.
        Log.d(TAG, "switchToNewBinder()");
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        this.userBinder = newBinder;
        if (getArguments() != null) {
            getArguments().putParcelable(UserBinderVO.class.getSimpleName(), Parcels.wrap(UserBinderVO.fromUserBinder(newBinder)));
        }
        AppContext.getInstance().setCurrentUserBinder(newBinder);
        ActiveBinderTracker.getInstance().setActiveBinderId(this.userBinder.getBoardId());
        presenter = new BinderPresenterImpl();
        presenter.attachBinder(userBinder);
        presenter.attachView(this);
    }

    @org.greenrobot.eventbus.Subscribe
    public void processEvents(BinderEvent event) {
        switchToBinder(event.getBinder());
        if (event.getAction() == BinderEvent.Action.CREATE_WHITEBOARD && presenter != null) {
            whiteboardData = event.getWhiteboardData();
            int[] screenSize = AndroidUtils.getScreenSize(AppContext.getAppContext());
            presenter.openWhiteboard(event.getWhiteboardData(), screenSize[0], screenSize[1], event.getDetails());
        }
    }

    @Override
    public void openTargetBinderAfterCopied(UserBinder binder) {
        if (binder == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }
        // Asks whether to jump to the copy's target binder. The dialog's extras carry the binder,
        // which onConfirmDialogResult reads back under the tag jump_to_target_binder.
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(requireContext());
        builder.setTitle(AppContext.getString(StringRes.OPEN_TARGET_BINDER_TITLE));
        builder.setPositiveButton(StringRes.JUMP_CONFIRM, this);
        builder.setNegativeButton(StringRes.JUMP_CANCEL, this);

        Bundle extras = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        extras.putParcelable(UserBinderVO.class.getSimpleName(), Parcels.wrap(binderVO));
        builder.setExtras(extras);
        super.showDialog(builder.build(), "jump_to_target_binder");
    }

    private boolean readDecorFitsSystemWindows() {
        if (getArguments() == null) {
            return true;
        }
        // Defaults to true when the arguments are missing or the key is absent.
        return getArguments().getBoolean("decorFitsSystemWindows", true);
    }

    @Override
    public boolean decorFitsSystemWindows() {
        return readDecorFitsSystemWindows();
    }

    @Override
    public void showOperationFailed() {
        MessageDialogs.showMessage(getHostActivity(), AppContext.getString(StringRes.OPERATION_FAILED_MESSAGE));
    }

    @Override
    public void showMoveError() {
        MessageDialogs.showMessage(getHostActivity(), AppContext.getString(StringRes.MOVE_FAILED_MESSAGE));
    }

    @Override
    public void showUnsupported() {
        ActivityNavigator.showToast(getContext(), StringRes.UNSUPPORTED_MESSAGE);
    }

    @Override
    public void showActionsTab() {
        selectTab(2);
    }

    @Override
    public void showAddButton(String type, boolean show) {
        Log.d(TAG, "showAddButton: module={}, show={}", type, show);
        // An empty type applies to both tabs, FILES or CHAT to one tab each, and any other type to
        // neither.
        if (filesFragment != null && (TextUtils.isEmpty(type) || TextUtils.equals(type, "FILES"))) {
            filesFragment.setAddButtonVisible(show);
        }
        if (chatFragment != null && (TextUtils.isEmpty(type) || TextUtils.equals(type, "CHAT"))) {
            chatFragment.updateSendButton(show);
        }
    }

    @Override
    public void onStringEvent(String strEvent) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDialogCancel() {
    }

    @Override
    public void onFilterChanged(boolean show) {
    }


    // ---- what the presenter tells the screen ----

    private boolean meetEnabled;
    private boolean muted;

    /** The add-file menu's "actions" entry opens the actions tab. */
    @Override
    public void setupActions() {
        showActionsTab();
    }

    @Override
    public void setCallButtonVisible(boolean visible) {
        // Turning the options menu on or off is what shows or hides the Call item.
        setHasOptionsMenu(visible);
        invalidateMenu();
    }

    /** The title bar offers Call while the presenter shows the call button. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_binder_call, menu);
    }

    /** Call rings the one other member, or asks whom to call. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item goes to the superclass. The Call item is consumed even when there is
        // no presenter.
        if (item.getItemId() != IdRes.binder_call) {
            return super.onOptionsItemSelected(item);
        }
        if (presenter != null) {
            presenter.startAudioCall();
        }
        return true;
    }

    @Override
    public void setMeetEnabled(boolean enabled) {
        meetEnabled = enabled;
        invalidateMenu();
    }

    @Override
    public void setMuteState(boolean muted) {
        this.muted = muted;
        invalidateMenu();
    }

    @Override
    public void setBinderOptionsVisible(boolean visible) {
        invalidateMenu();
    }

    public boolean isMeetEnabled() {
        return meetEnabled;
    }

    public boolean isMuted() {
        return muted;
    }

    private void invalidateMenu() {
        // Skipped while detached, when no activity exists to rebuild the menu.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /** The binder is about to load: queued opens wait until it is ready. */
    @Override
    public void prepareView() {
        binderReady = false;
    }

    /** Clears the item selected in the files or actions tab (null, -1: nothing selected). */
    @Override
    public void resetSelection(Object item, int position) {
        // A null item only reloads the files tab, and other arguments leave it alone.
        if (filesFragment != null && item == null) {
            filesFragment.reload();
        }
    }

    /** After an invite: offers to make one of the members an owner too (the settings screen). */
    @Override
    public void showOwnerDelegateAvailable() {
        openSettings("members");
    }

    /** Asks whom to call when the conversation has several other members. */
    @Override
    public void showCallTargets(ArrayList<EntityVO> members) {
        if (members == null || members.isEmpty() || getContext() == null) {
            return;
        }
        // targets and names grow together, leaving out the current user, so the row index a tap
        // reports picks the matching member. For example, with [me, A, B], tapping row 1 calls B.
        final List<BinderMember> targets = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for (EntityVO vo : members) {
            BinderMember member = new BinderMember(vo.getObjectId(), vo.getItemId());
            if (member.isMyself()) {
                continue;
            }
            targets.add(member);
            names.add(member.getName());
        }
        new MaterialAlertDialogBuilder(getContext())
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    if (presenter != null) {
                        // The chosen member is passed to the presenter in a type 0 BusEvent.
                        presenter.onStartChatRequested(new BusEvent(targets.get(which), 0));
                    }
                })
                .show();
    }
}

/*
 * Runs one chat binder screen. bindBinder builds the services around the binder, attachView
 * registers on the event bus and starts the load, and detachView cleans up and drops every
 * service. Once onBinderLoadSuccess runs, it fetches account settings, binder options, members and
 * attachments. Feeds then arrive through feedRequests into a local window of feeds, which
 * loadMoreFeeds extends and reloadFeeds or loadFeedsBy replaces. User actions such as sending,
 * editing, deleting, copying, sharing, pinning and inviting go to long-lived or one-shot service
 * objects, whose callbacks reach the view only while mView is set. Results from other screens
 * arrive as BusEvents and are matched with state saved earlier, such as copiedFiles, copiedTodo,
 * emailedFile or publicLinkTarget.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;

import com.google.gson.Gson;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import app.model.Attachment;
import app.model.Attachment2;
import app.model.Binder2;
import app.model.BinderFile;
import model.BinderFolder;
import app.model.BinderMember;
import app.model.Comment;
import app.model.Contact;
import app.model.Document2;
import app.model.Element2;
import app.model.Feed;
import app.model.Flow;
import app.model.Item;
import app.model.KeyValue;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.Transaction;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;

import app.meet.TransactionSession;
import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.model.BinderTransaction;
import app.meet.BoardService;
import app.meet.ChatService;
import app.meet.ContentService;
import app.meet.FlowService;
import app.meet.FlowServiceImpl;
import app.meet.MeetingApi;
import app.meet.RelationInteractorImpl;
import app.meet.RelationService;
import app.meet.RelationServiceImpl;
import app.meet.RemoteApi;
import app.meet.Reporter;
import app.meet.RequestConfig;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.TodoAttachmentLoader;
import app.meet.WhiteboardRequest;

import app.core.BinderCollectionListener;
import core.CoreContext;
import app.model.MembershipManager;
import core.PinController;

import util.BinderTipCheck;
import app.util.BinderUtil;
import app.util.ChatCodeUtil;
import app.util.DateFormatUtils;
import app.util.DateTimeUtils;
import app.util.ItemLookup;
import util.ItemNameUtil;
import app.util.ItemUtils;
import app.util.LinkUtils;
import util.TodoCopyHelper;
import app.util.UrlPreview;
import app.util.UserNameUtil;

import mvp.BasePresenter;
import mvp.BinderLinkSpan;

import bus.AppEventBus;
import org.greenrobot.eventbus.Subscribe;

import qg.BinderEvent;
import event.BusEvent;

import app.actions.ActionEntity;
import app.actions.OverviewActionsInteractor;
import app.actions.OverviewActionsInteractorImpl;

import app.chat.ChatBinderRef;
import chat.MeetActionHandler;

import sdk.AttendeeData;
import app.user.ControllerRegistry;
import sdk.SdkRepositories;

import read.BinderReadTracker;
import parcel.ParcelUtils;
import com.belrazo.binder.ui.common.BinderNavigator;
import text.StringHelper;
import app.core.AppContext;
import livechat.ChatFeedImpl;
import hooks.SdkHooks;
import thirdparty.ThirdPartyActions;
import app.flow2.TextMessagePayload;
import app.core.ClientFactory;
import command.Command;
import meet.CallErrorHandler;
import app.meet.MeetController;
import meet.MeetFeature;
import feature.FeatureManager;
import res.BinderCategory;
import res.R;
import com.belrazo.binder.ui.util.ThemeUtils;
import app.pdfform.ChatFeedItem;
import app.contacts.ContactItem;
import app.filelist.FileManager;
import board.LocalBoardManager;
import emoji.ReplacementMap;
import action.ActionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Service results can arrive after the view has gone, so most callbacks in this class test mView
 * for null before using it.
 */
public class ChatPresenterImpl extends BasePresenter<ChatView, UserBinder> implements ActionsInteractor, ChatItemRenderer, RemoteApi.SyncListener, FileManager, RelationService.RelationListener, RemoteApi.TeamListener, OverviewActionsInteractor.ViewCallback, RelationService.RelationMarker {

    private static final String TAG = "ChatPresenterImpl";

    private Task copiedTodo = null;
    /**
     * Feed whose resource is copied when a bus event of type 119 names a target. It is cleared
     * when that copy ends, when the target is null, and in detachView.
     */
    private Feed copiedFeed = null;
    /**
     * Attachment saved by fetchPublicLinkForShare. A bus event of type 112 with link type 2
     * e-mails its public link, then clears it on either outcome.
     */
    private Attachment2 publicLinkTarget = null;
    /**
     * File saved by requestPublicViewUrl. A bus event of type 112 with link type 1 e-mails its
     * public link, then clears it on either outcome.
     */
    private BinderFile emailedFile = null;
    /**
     * Files saved by setCopiedFiles. The bus event of type 124 copies them to the chosen binder,
     * then clears them; a null target also clears them.
     */
    private List<BinderFile> copiedFiles = null;
    /**
     * Written by the element subscription callback in getPageElements, read when that method
     * returns, and set to null in detachView.
     */
    private AtomicReference<List<Element2>> elementsCache = new AtomicReference<>();
    /**
     * Anchor for reloadFeeds, set through setBaseFeed. It holds either a bare feed sequence, or a
     * token plus a time that reloadFeeds resolves to a sequence through findItem. setBaseFeed
     * never leaves both forms set at once.
     */
    private Long baseFeedSequence = null;
    private String baseFeedToken = null;
    private Long baseFeedTime = null;
    /**
     * Local window of loaded feeds in list order, oldest first. loadFeedsBy replaces it,
     * loadMoreFeeds grows it at either end, and onBinderFeedsDeleted removes from it. New feeds
     * are appended only while endOfFeeds is true. Its first and last entries are the paging
     * anchors.
     */
    private final LinkedList<Feed> feeds = new LinkedList<>();
    /**
     * True when the window reaches the newest feed. reloadFeeds sets it when it loads from the
     * latest feed, and loadMoreFeeds sets it when a forward page comes back empty. reloadFeeds
     * clears it when loading around a base sequence.
     */
    private boolean endOfFeeds = false;
    /**
     * Three states: null until the first load result or connection, then the load's flag;
     * onConnected forces it to TRUE. isUpToDate reads null as false.
     */
    private Boolean upToDate = null;
    /**
     * Last value given to onVisibleChanged. It starts true, so markBinderRead marks the binder
     * read even before any visibility report.
     */
    private boolean visible = true;
    /**
     * Read time last seen by trackNewestSequence. The view is told only when a nonzero read time
     * differs from this value.
     */
    private long lastSeenTimestamp = 0;
    /**
     * Member list from the latest loadMembers, with invited members appended when the user may see
     * them. It is passed to the view on every sent message.
     */
    private List<BinderMember> members = new ArrayList<>();
    /**
     * Map from each pending action item id to its due date, or 0 for items that are neither
     * Transaction nor Task. onActionsLoaded rebuilds it. This object's monitor guards it, because
     * the timer thread reads it through snapshotTimestampIds.
     */
    private HashMap<String, Long> feedTimestamps = new HashMap<>();
    /**
     * Pending action entities from the last onActionsLoaded. The timer task reads this field at
     * each run, so it always scans the newest list.
     */
    private List<ActionEntity> unreadItems;
    /**
     * Daemon timer that rechecks due dates once a day. onActionsLoaded replaces it each time, and
     * detachView cancels it.
     */
    private Timer refreshTimer;
    /**
     * Set from the Boolean carried by bus event 219. For conversation binders, markReadIfVisible
     * marks the binder read only while this is true.
     */
    private boolean pendingShowTip = false;

    /**
     * Created with the no-argument constructor, so it delivers on the thread whose Looper was
     * current at construction. java.util.Timer runs its tasks on its own thread, so the timer task
     * posts the id list here and this Handler passes it to the view, always with the changed flag
     * set to true.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mView != null) {
                mView.updateDueDates((List<String>) msg.obj, true);
            }
        }
    };

    private static void forwardPreAction(ThirdPartyActions tp, TextMessagePayload payload, Command command) {
        tp.handleAction(null, new ChatFeedImpl(payload.getContent()), new BinderActionsInteractorImpl(command));
    }

    /**
     * Pre-action hook that bindBinder installs on feedRequests. It hands the payload and command
     * to the third-party handler in the same wrapped form as forwardPreAction, after a debug log
     * line.
     */
    private static void notifyThirdPartyAction(ThirdPartyActions tp, TextMessagePayload payload, Command command) {
        Log.d(TAG, "onPreAction: send callback to third-party");
        tp.handleAction(null, new ChatFeedImpl(payload.getContent()), new BinderActionsInteractorImpl(command));
    }

    /**
     * Passes markAll straight to markAsRead. Non-conversation binders are always marked;
     * conversations are marked only while pendingShowTip is true. Does nothing before bindBinder
     * has set binder.
     */
    private void markReadIfVisible(boolean markAll) {
        if (binder != null) {
            if (binder.isConversation()) {
                if (pendingShowTip) {
                    binder.markAsRead(markAll, null);
                }
            } else {
                binder.markAsRead(markAll, null);
            }
        }
    }

    /**
     * Reports status 10 at most once per batch, and only for service binders that are not local
     * boards and whose category is 40, 0 or 50. A feed counts when it is user activity and its
     * type is not 104, 250 or 500. Example: a batch with one type-250 feed and one type-200
     * user-activity feed reports once, because of the second feed.
     */
    private void reportNewFeeds(List<Feed> feeds) {
        if (binderModel == null || binderModel.isLocalBoard() || !binderModel.isServiceBinder()) {
            return;
        }
        if (binderModel.getCategory() == 40L ||
                binderModel.getCategory() == 0L ||
                binderModel.getCategory() == 50L) {
            if (feeds == null || feeds.isEmpty()) {
                return;
            }
            for (Feed feed : feeds) {
                if (!feed.isUserActivity() || feed.getType() == 104 || feed.getType() == 250 ||
                        feed.getType() == 500) {
                    continue;
                }
                reportStatus(10L);
                break;
            }
        }
    }

    /**
     * Goes through markReadIfVisible only while visible is true. It always records the read in
     * BinderReadTracker, so local read tracking advances even when the screen is hidden.
     */
    private void markBinderRead(boolean markAll) {
        if (visible) {
            markReadIfVisible(markAll);
        }
        if (binder != null) {
            BinderReadTracker.getInstance().markRead(binder.getBinderId());
        }
    }

    /**
     * Checks reference identity first, then falls back to BinderUtil's comparison; null never
     * matches. Copy callbacks use it to tell the view whether the target is this same binder.
     */
    private boolean isSameBinder(UserBinder newBinder) {
        if (newBinder == null) {
            return false;
        } else if (newBinder == binder) {
            return true;
        } else {
            return BinderUtil.isSameBinder(binder, newBinder);
        }
    }

    /**
     * Controller fetched in attachView by this binder's id under the name ChatController. Each
     * optional handler (dismiss, attendee, meet, action sender, input checker, action checker) is
     * tested for null before use. When one is missing, the related method returns false or does
     * nothing.
     */
    private MeetActionHandler chatController;

    /**
     * Collects the files of a container: each BinderFile item directly, and the file behind each
     * Page that has one; other item types are skipped. A null or deleted container is ignored. The
     * deletion runs through its own BinderFileManager bound to the loaded binder, and that manager
     * is cleaned up on both success and failure.
     */
    private void deleteFeedFiles(Binder2 feed) {
        if (feed != null && !feed.isDeleted()) {
            List<Item> items = feed.getItems();
            final List<BinderFile> files = new ArrayList<>();
            for (Item i : items) {
                if (i instanceof BinderFile) {
                    files.add((BinderFile) i);
                } else if (i instanceof Page) {
                    Page p = (Page) i;
                    BinderFile f = p.getFile();
                    if (f != null) {
                        files.add(f);
                    }
                }
            }

            final ChatService service = new BinderFileManager();
            service.init(feedStore.getBinder(), null, null);
            service.deleteFiles(files, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void object) {
                    service.cleanup();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, errorMessage);
                    service.cleanup();
                }
            });
        }
    }

    /**
     * Invokes the controller's dismiss action with a null argument, but only while a view is
     * attached and the action exists. closeChatIfIdle calls it when the user is no longer among
     * the members.
     */
    private void dismissChatController() {
        if (mView == null || chatController == null || chatController.getDismissAction() == null) {
            return;
        }
        chatController.getDismissAction().invoke(null);
    }

    /**
     * Main binder interactor. It is created in bindBinder, given this presenter as its listeners
     * in attachView, and set to null in detachView, so callers check it first.
     */
    private RemoteApi feedStore;

    /**
     * bindBinder calls these package-private factories, so overriding them in a subclass changes
     * which implementations the presenter uses.
     */
    RemoteApi createFeedStore() {
        return new BinderInteractor();
    }

    /**
     * Feed-level service, bound to binderModel in bindBinder with this presenter as its listener.
     * It sends, edits, copies and deletes messages and pages feeds for the window. detachView sets
     * it to null.
     */
    private RelationService feedRequests;

    RelationService createFeedRequests() {
        return new RelationServiceImpl();
    }

    ChatService createFileOperations() {
        return new BinderFileManager();
    }

    /**
     * Callback saved by refreshBinder for local boards. onBinderLoadSuccess replays it once
     * through refreshBinder and then clears it.
     */
    private ResultCallback<Void> pendingSyncCallback;
    /**
     * Lets syncLocalBoard start only one sync. It is set when a sync starts and cleared only by
     * resetLocalBoard and detachView, so later calls do nothing even after the first sync has
     * finished or failed.
     */
    private boolean localBoardSyncing;
    private PinController pinController;

    /**
     * Syncs the local board, queries the binder whose id the sync returns, posts a FEED_CREATED
     * BinderEvent for the board id, and hands that binder to callback. A query failure goes to
     * callback. A sync failure goes only to the view through onLocalBoardSyncFailed, and callback
     * is not told.
     */
    private void syncLocalBoard(final ResultCallback<UserBinder> callback) {
        if (!localBoardSyncing) {
            LocalBoardManager.sync(binderModel.getBoardId(), new ResultCallback<String>() {
                @Override
                public void onCompleted(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);
                    SdkRepositories.getInstance().getBinderRepository().queryBinder(response, new ResultCallback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder binder) {
                            Log.i(TAG, "queryBinder: success");

                            BinderEvent be = new BinderEvent(BinderEvent.EventType.FEED_CREATED, ChatPresenterImpl.this.binderModel.getBoardId(), binder);
                            AppEventBus.getInstance().post(be);

                            if (callback != null) {
                                callback.onCompleted(binder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
                    if (mView != null) {
                        mView.onLocalBoardSyncFailed(errorCode);
                    }
                }
            });
            // Set once the request is issued; neither result handler resets it.
            localBoardSyncing = true;
        }
    }

    /**
     * Tag map from the binder options. canAddFile reads Show_Add_File from it and
     * canCopyMoveAnotherBinder reads Allow_CopyMove_AnotherBinder. A null map or a missing key
     * lets the action through.
     */
    private Map<String, String> binderTags;

    private UserBinder binder;
    /**
     * Room created in bindBinder with only the binder id set. It is shared through the init calls
     * of feedRequests, typingTracker and fileOperations.
     */
    private Room binderModel;
    /**
     * Value of the API_BELRAZO_SOCIAL_SUSPENDED account setting, where "1" means true. It affects
     * both the send state and the toolbar.
     */
    private boolean socialSuspended;

    /**
     * Shows the binder status with the second flag false. reportStatus passes true on failure for
     * statuses 10 and 12.
     */
    private void refreshBinderView() {
        if (mView != null) {
            mView.showBinderStatus(binderModel, false);
        }
    }

    /**
     * Relation interactor for social connect and invites. resolveFeedTarget returns null while it
     * is null, which makes canTakeAction false.
     */
    private RelationInteractorImpl fileActions;
    /**
     * Relation of this binder, read in onBinderLoadSuccess. While it is non-null,
     * binderListenerAdapter is registered for it, and detachView removes that registration.
     * onInviteClicked also checks its e-mail.
     */
    private UserRelation binderListener;
    private boolean hasBoardOwnerDelegate;
    private MembershipManager binderManager;
    /**
     * Any update to or removal of the relation refreshes both the send state and the toolbar.
     */
    private final MembershipManager.MembershipListener binderListenerAdapter = new MembershipManager.MembershipListener() {
        @Override
        public void onRelationUpdated(UserRelation relation) {
            refreshSendState();
            refreshToolbar();
        }

        @Override
        public void onRelationRemoved(UserRelation relation) {
            refreshSendState();
            refreshToolbar();
        }
    };
    private ChatService fileOperations;
    /**
     * Actions interactor, created only for non-conversation binders when the user's actions are
     * not disabled. It loads actions after the binder loads and delivers them to onActionsLoaded.
     */
    private OverviewActionsInteractor typingTracker;

    /**
     * A nonzero read time that differs from the stored one is pushed to the view, and any non-null
     * member's value is then stored, even zero. Example: stored 100, member reports 250, so the
     * view gets 250; a later report of 0 tells the view nothing but stores 0.
     */
    private void trackNewestSequence(BinderMember binder) {
        if (binder != null) {
            final long seconds = binder.getLastReadTime();
            if (seconds != lastSeenTimestamp && seconds != 0) {
                if (mView != null) {
                    mView.onLastSeenChanged(seconds);
                }
            }
            lastSeenTimestamp = seconds;
        }
    }

    /**
     * Shows the pending count only when the user is owner in developer mode, is an editor while
     * the binder has an owner delegate, or the binder is a debug binder. In every other case the
     * view gets 0. With no own member, the count is 0.
     */
    private void refreshActionBar() {
        if (binderModel == null) {
            return;
        }
        boolean showTesting = false;
        BinderMember u = binderModel.getMyMember();
        if (mView != null) {
            showTesting = u != null && ((u.isOwner() && SessionManager.getInstance().isDeveloperMode())
                    || (u.isEditor() && hasBoardOwnerDelegate())
                    || binderModel.isDebugBinder());
            int tasks = showTesting ? binderModel.getPendingCount() : 0;
            mView.updatePendingCount(tasks);
        }
    }

    private boolean isReadOnlyBinder() {
        return BinderUtil.isReadOnly(binderModel);
    }

    /**
     * Fetches pending invites and refreshes the action bar when they arrive. Failures are only
     * logged.
     */
    private void subscribePendingInvites() {
        if (feedRequests != null) {
            feedRequests.fetchPendingInvites(new ResultCallback<Collection<Feed>>() {
                @Override
                public void onCompleted(Collection<Feed> feeds) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    refreshActionBar();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * Runs only for chat binders with a view. Sending is enabled when the binder is not a local
     * board and its status is 10 or 20, or when social is suspended and the binder is not exempt.
     * Example: status 30, suspended and not exempt gives enabled; a local board is always
     * disabled.
     */
    private void refreshSendState() {
        if (mView != null && binderModel != null && binderModel.isChatBinder()) {
            int connStatus = BinderUtil.getStatus(binderModel);
            boolean send = !binderModel.isLocalBoard() && (connStatus == 10 || connStatus == 20
                    || (socialSuspended && !binderModel.isSocialExempt()));
            mView.setSendEnabled(send);
        }
    }

    /**
     * Listens to the user's binder collection, registered in bindBinder and removed in detachView.
     * For creations and updates it finds the entry with this binder's id and, unless it is a
     * conversation, pushes that entry's unread and mention counts to the view. Deletions and moves
     * are ignored.
     */
    private BinderCollectionListener<UserBinder> membersListener =
            new BinderCollectionListener<UserBinder>() {
                @Override
                public void onItemsUpdated(Collection<UserBinder> bs) {
                    if (binder == null) {
                        return;
                    }
                    for (final UserBinder each : bs) {
                        if (!each.getBinderId().equals(binder.getBinderId())) {
                            continue;
                        }

                        if (!each.isConversation()) {
                            mView.updateUnreadState(each.getUnreadCount(), each.getMentionCount());
                        }
                        break;

                    }
                }

                @Override
                public void onItemsCreated(Collection<UserBinder> bs) {
                    if (binder == null) {
                        return;
                    }
                    for (final UserBinder each : bs) {
                        if (!each.getBinderId().equals(binder.getBinderId())) {
                            continue;
                        }

                        if (!each.isConversation()) {
                            mView.updateUnreadState(each.getUnreadCount(), each.getMentionCount());
                        }
                        break;

                    }
                }

                @Override
                public void onItemsDeleted(Collection<UserBinder> bs) {
                }

                @Override
                public void onItemsMoved(Collection<UserBinder> bs) {
                }
            };

    /**
     * User that canTakeAction passes to the action checker. For binder type 0 it is the user's
     * relation for this binder; otherwise it is the binder's peer. Returns null before bindBinder,
     * or once detachView has cleared fileActions.
     */
    private User resolveFeedTarget() {
        if ((this.fileActions == null) || (binder == null))
            return null;
        else if (binder.getBinderType() == 0)
            return CoreContext.getInstance().getMembershipManager().getRelation(this.binder);
        else
            return MembershipManager.getPeer(this.binder);
    }

    @Override
    public void attachView(ChatView service) {
        super.attachView(service);
        AppEventBus.getInstance().register(this);

        showProgress();
        chatController = (MeetActionHandler) ControllerRegistry.getInstance().getController(binder.getBinderId(), "ChatController");
        feedStore.setListeners(this, this);
        fileOperations.init(binderModel, null, null);
        feedStore.loadBinder(binder, null);
    }

    @Override
    public void detachView() {
        super.detachView();

        if (binderListener != null) {
            binderManager.removeListener(binderListener, binderListenerAdapter);
        }

        if (feedRequests != null) {
            feedRequests.cleanup();
            feedRequests = null;
        }

        CoreContext.getInstance().getUserBinders().removeListener(membersListener);

        if (feedStore != null) {
            feedStore.cleanup();
            feedStore = null;
        }

        if (fileOperations != null) {
            fileOperations.cleanup();
            fileOperations = null;
        }

        if (typingTracker != null) {
            typingTracker.cleanup();
            typingTracker = null;
        }

        copiedFeed = null;
        copiedFiles = null;
        publicLinkTarget = null;
        emailedFile = null;
        elementsCache.set(null);
        localBoardSyncing = false;

        if (fileActions != null) {
            fileActions.cleanup();
            fileActions = null;
        }

        if (pinController != null) {
            pinController.cleanup();
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        AppEventBus.getInstance().unregister(this);
    }

    @Override
    public void bindBinder(UserBinder binder) {
        this.binder = binder;
        this.feedRequests = createFeedRequests();

        this.binderModel = new Room();
        this.binderModel.setBinderId(this.binder.getBinderId());
        this.feedRequests.init(binderModel, this);
        this.feedRequests.setDelegate(SdkHooks.getDelegate());

        final ThirdPartyActions tp = SdkHooks.getThirdPartyActions();
        if (tp != null) {
            this.feedRequests.setPreActionHandler((payload, command) -> notifyThirdPartyAction(tp, payload, command));
        } else {
            this.feedRequests.setPreActionHandler(null);
        }

        this.feedStore = createFeedStore();
        this.fileOperations = createFileOperations();
        this.fileOperations.setDelegate(SdkHooks.getDelegate());
        this.binderManager = CoreContext.getInstance().getMembershipManager();
        this.fileActions = new RelationInteractorImpl();
        this.fileActions.init(ClientFactory.getDefault(), null);
        this.pinController = new PinController(ClientFactory.getDefault(), binderModel.getBoardId());

        // Conversations, and users whose actions are disabled, get no typingTracker, so
        // onActionsLoaded and the due-date timer never run for them.
        if (!binder.isConversation() && !CoreContext.getInstance().getSessionContext().getMyself().isActionsDisabled()) {
            typingTracker = new OverviewActionsInteractorImpl(false);
            typingTracker.init(this.binderModel, this);
        }

        CoreContext.getInstance().getUserBinders().addListener(membersListener);
    }

    @Override
    public void onBinderFeedsCreated(List<Feed> feeds) {
        Log.i(TAG, "onBinderFeedsCreated() feeds.size() {}", feeds.size());

        if (binderModel != null && binderModel.isLocalBoard()) {
            syncLocalBoard(null);
        } else {
            reportNewFeeds(feeds);
        }

        if (mView != null) {
            // The new-message indicator appears when the window does not reach the newest feed, or
            // when the list is not scrolled to the bottom.
            if (!endOfFeeds || mView.isAtBottom() == false) {
                mView.showNewMessageIndicator(true, feeds.size());
            }

            mView.onFeedsCreated(feeds, endOfFeeds);

            // Only a window that already reaches the newest feed can take new feeds at its end
            // without leaving a gap; otherwise forward paging from the last feed brings them in
            // later.
            if (endOfFeeds) {
                this.feeds.addAll(feeds);
            }

            refreshActionBar();
        }

        // One incoming feed in the batch is enough to mark the binder read, once per batch.
        // markAll is true when the binder has a first unread time.
        if (AppContext.getInstance().isMarkReadEnabled() && !feeds.isEmpty()) {
            for (Feed feed : feeds) {
                if (feed.isIncoming()) {
                    markBinderRead(binder.getFirstUnreadTime() > 0);
                    break;
                }
            }
        }

        // Rebroadcasts the whole batch as bus event 218, whether or not a view is attached.
        AppEventBus.getInstance().post(new BusEvent(feeds, 218));
    }

    @Override
    public void onBinderTooManyFeeds() {
        Log.d(TAG, "onBinderTooManyFeeds()");
        if (isEndOfFeeds()) {
            reloadFeeds();
        }
    }

    @Override
    public void onBinderFeedsUpdated(List<Feed> feeds) {
        Log.d(TAG, "onBinderFeedsUpdated()");
        if (mView != null) {
            mView.onFeedsUpdated(feeds);
            refreshActionBar();
        }

        if (AppContext.getInstance().isMarkReadEnabled() && feeds != null && !feeds.isEmpty()) {
            for (Feed feed : feeds) {
                if (feed.isIncoming()) {
                    markBinderRead(binder.getFirstUnreadTime() > 0);
                    break;
                }
            }
        }
    }

    @Override
    public void onBinderFeedsDeleted(List<Feed> feeds) {
        Log.d(TAG, "onBinderFeedsDeleted()");
        if (mView != null) {
            this.feeds.removeAll(feeds);
            mView.onFeedsDeleted(feeds);
        }
    }

    // feedRequests reports the binder's feeds as they come: they go the way of the binder's feed callbacks.
    @Override
    public void onContactsAdded(List<Feed> added) {
        onBinderFeedsCreated(added);
    }

    @Override
    public void onContactsUpdated(List<Feed> updated) {
        onBinderFeedsUpdated(updated);
    }

    @Override
    public void onContactsRemoved(List<Feed> removed) {
        onBinderFeedsDeleted(removed);
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onBinderUpToDate");
        upToDate = Boolean.TRUE;
        if (mView != null) {
            mView.onUpToDate();
            mView.onBinderSynced();
            mView.refreshContent();
        }
        onVisibilityChanged(false);
    }

    @Override
    public void onDisconnected() {
        if (mView != null) {
            refreshSendState();
            refreshToolbar();
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean upToDate) {
        Log.i(TAG, "onBinderLoadSuccess, upToData={}", upToDate);
        hideProgress();
        this.upToDate = upToDate;
        // The header appears only when canEditBinder allows it.
        if (mView != null && canEditBinder()) {
            mView.showBinderHeader(binderModel);
        }

        if (!upToDate && mView != null) {
            mView.showLoadingState();
        }

        // Clearing the filter first makes the reload fetch the plain feed list around the base
        // anchor.
        if (feedRequests != null) {
            feedRequests.setFeedFilter(null);
            reloadFeeds();
        }

        if (feedStore != null) {
            // Account settings set the social-suspended flag and the inbox tip.
            feedStore.fetchAccountCaps(new ResultCallback<List<KeyValue>>() {
                @Override
                public void onCompleted(List<KeyValue> data) {
                    applySocialSuspended(data);
                    applyInboxTip(data);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
        subscribePendingInvites();

        if (feedStore != null) {
            // has_board_owner_delegate is cast straight to Boolean and tags to a string map;
            // absent keys leave the previous values.
            feedStore.fetchOptions(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> map) {
                    if (map.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (Boolean) map.get("has_board_owner_delegate");
                    }
                    if (map.containsKey("tags")) {
                        binderTags = (Map<String, String>) map.get("tags");
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });

            // Invited members are appended only when the user may see them. Unlike loadMembers,
            // this path does not store the list in members.
            feedStore.fetchAllMembers(new ResultCallback<List<BinderMember>>() {
                @Override
                public void onCompleted(final List<BinderMember> data) {
                    if (SessionManager.getInstance().getMyself().canSeeInvitedMembers()) {
                        feedStore.fetchInvitedMembers(new ResultCallback<List<BinderMember>>() {
                            @Override
                            public void onCompleted(List<BinderMember> dataInvited) {
                                data.addAll(dataInvited);
                                if (mView != null) {
                                    mView.setMembers(data);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                            }
                        });
                    } else {
                        if (mView != null) {
                            mView.setMembers(data);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });

            feedStore.fetchAttachments(new ResultCallback<List<Attachment>>() {
                @Override
                public void onCompleted(List<Attachment> data) {
                    if (mView != null) {
                        mView.setAttachments(data);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
            refreshToolbar();
        }

        if (typingTracker != null) {
            typingTracker.loadActions();
        }

        // Registration is skipped when the membership manager has no relation for this binder.
        binderListener = binderManager.getRelation(binder);
        if (binderListener != null) {
            binderManager.addListener(binderListener, binderListenerAdapter);
        }

        // Replays a refresh that refreshBinder saved before the load finished, then clears it so
        // it runs once.
        if (pendingSyncCallback != null) {
            refreshBinder(pendingSyncCallback);
            pendingSyncCallback = null;
        }
        refreshSendState();
        refreshBinderView();

        // An up-to-date load refreshes content and marks read in the same way onConnected does.
        if (upToDate) {
            mView.refreshContent();
            onVisibilityChanged(false);
        }
    }

    @Override
    public void onMemberJoined(BinderMember member, long seconds) {
        Log.d(TAG, "ChatPresenter onBinderMemberTyping");
        if (mView != null) {
            mView.onMemberTyping(member, seconds);
        }
    }

    @Override
    public void onMembersLoaded(final List<BinderMember> members) {
        closeChatIfIdle();
        loadMembers();
    }

    @Override
    public void onMembersAdded2(List<BinderMember> members) {
        if (members != null) {
            for (BinderMember each : members) {
                if (each.isMyself()) {
                    BusEvent e = new BusEvent(153);
                    e.setExtra(each);
                    AppEventBus.getInstance().post(e);
                    refreshToolbar();
                    refreshActionBar();
                    trackNewestSequence(each);
                    break;
                }
            }
            if (mView != null) {
                mView.refreshList();
                refreshSendState();
            }
        }
        loadMembers();
    }

    @Override
    public void onMembersRemoved2(List<BinderMember> members) {
        loadMembers();
    }

    @Override
    public void onMemberClicked(BinderMember member) {
        AppEventBus.getInstance().post(new BusEvent(member, 198));
    }

    @Override
    public boolean onAttendeeClicked(final BinderMember member) {
        if (member != null && binder != null && chatController != null
                && chatController.getAttendeeHandler() != null) {
            chatController.getAttendeeHandler().handle(null, new AttendeeData(member));
            return true;
        }
        return false;
    }

    @Override
    public void onActionsLoaded(List<ActionEntity> pendingItems,
                                List<ActionEntity> doneItems,
                                boolean sync, boolean all,
                                boolean readyToLoadMore) {
        unreadItems = pendingItems;
        HashMap<String, Long> data = new HashMap<>();
        boolean notifyTimestampChanged = false;
        for (ActionEntity action : pendingItems) {
            Item item = action.getItem();
            // An item already in the old map can raise the changed flag when its due date moved
            // and now falls within a day. Example: old due 1000, new due within the day, so the
            // flag is raised. Items seen for the first time never raise it.
            if (feedTimestamps.containsKey(item.getId())) {
                if (item instanceof Transaction) {
                    long timestamp = ((Transaction) item).getDueDate();
                    long orgTimestamp = feedTimestamps.get(item.getId());
                    data.put(item.getId(), timestamp);
                    if (orgTimestamp != timestamp
                            && DateFormatUtils.isWithinDay(timestamp)
                            && !notifyTimestampChanged) {
                        notifyTimestampChanged = true;
                    }
                } else if (item instanceof Task) {
                    long timestamp = ((Task) item).getDueDate();
                    long orgTimestamp = feedTimestamps.get(item.getId());
                    if (orgTimestamp != timestamp) {
                        if (DateFormatUtils.isWithinDay(timestamp)) {
                            if (notifyTimestampChanged == false) {
                                notifyTimestampChanged = true;
                            }
                        }
                    }
                    data.put(item.getId(), timestamp);
                } else {
                    // Items that are neither Transaction nor Task keep an id entry with a due date
                    // of 0.
                    data.put(item.getId(), 0L);
                }
            } else {
                if (item instanceof Transaction) {
                    long timestamp = ((Transaction) item).getDueDate();
                    data.put(item.getId(), timestamp);
                } else if (item instanceof Task) {
                    long timestamp = ((Task) item).getDueDate();
                    data.put(item.getId(), timestamp);
                } else {
                    data.put(item.getId(), 0L);
                }
            }
        }
        // The new map is swapped in under this object's lock, the same lock snapshotTimestampIds
        // takes on the timer thread.
        synchronized (this) {
            this.feedTimestamps.clear();
            this.feedTimestamps = data;
        }
        if (mView != null) {
            mView.updateDueDates(new ArrayList<String>(feedTimestamps.keySet()), notifyTimestampChanged);
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        // Any previous timer was cancelled above, so only one daily task runs per presenter.
        refreshTimer = new Timer(true);

        // First run at 00:00:10 of the next midnight, then once a day
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 10);

        Date time = calendar.getTime();
        // If today's 00:00:10 has passed, the run moves to the next day. Example: at 15:00 on the
        // 10th, the 10th at 00:00:10 is past, so the first run is the 11th at 00:00:10. A lenient
        // Calendar rolls day 32 into the next month.
        if (time.before(new Date())) {
            Calendar today = Calendar.getInstance();
            today.setTime(time);
            today.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
            time = today.getTime();
        }

        // Scans the pending items at run time and stops at the first Transaction or Task due
        // today. It posts one snapshot of the ids to refreshHandler, so the view update runs on
        // that Handler's thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (ActionEntity actionEntity : unreadItems) {
                    Item item = actionEntity.getItem();
                    if (item instanceof Transaction) {
                        long timestamp = ((Transaction) item).getDueDate();
                        if (DateTimeUtils.isDueToday(timestamp)) {
                            Message msg = new Message();
                            msg.obj = snapshotTimestampIds();
                            refreshHandler.sendMessage(msg);
                            break;
                        }
                    } else if (item instanceof Task) {
                        long timestamp = ((Task) item).getDueDate();
                        if (DateTimeUtils.isDueToday(timestamp)) {
                            Message msg = new Message();
                            msg.obj = snapshotTimestampIds();
                            refreshHandler.sendMessage(msg);
                            break;
                        }
                    }
                }
            }
        }, time, 1 * 24 * 60 * 60 * 1000L);
    }

    /**
     * Copies the key set under the same monitor that onActionsLoaded uses when it swaps in the
     * map.
     */
    private synchronized List<String> snapshotTimestampIds() {
        return new ArrayList<String>(feedTimestamps.keySet());
    }

    @Override
    public void onCount(int cout) {

    }

    @Override
    public void refreshBinder(final ResultCallback<Void> callback) {
        if (binderModel != null && binderModel.isLocalBoard()) {
            pendingSyncCallback = callback;
            syncLocalBoard(new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder binder) {
                    final RemoteApi i = new BinderInteractor();
                    i.setItemsListener(null);
                    i.loadBinderById(binder.getBinderId(), null);
                    i.refresh(new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            i.cleanup();
                            if (callback != null) {
                                callback.onCompleted(aVoid);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            i.cleanup();
                            if (callback != null) {
                                callback.onError(errorCode, errorMessage);
                            }
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        } else if (feedStore != null) {
            feedStore.refresh(callback);
        }
    }

    @Override
    public void refreshTitle() {
        if (feedStore != null) {
            String title = feedStore.getTitle();
            if (mView != null) {
                mView.setTitle(title);
            }
        }
    }

    @Override
    public void refreshToolbar() {
        if (mView != null && binderModel != null) {
            boolean available = isAvailable();
            mView.updateToolbar(available, isReadOnlyBinder(), canPostFeeds()
                    || socialSuspended || isOfficeClosed(binderModel) || BinderUtil.isInputBlocked(binderModel)
                    || isBinderClosed(binderModel), binderModel.isServiceBinder());
            mView.refreshList();
        }
    }

    /**
     * For a live chat owned by someone else, the binder counts as postable if any listed client is
     * a client. Failing that, the first member who is a client decides through isActive. Otherwise
     * it must be a live chat with status 20 or 10.
     */
    private boolean canPostFeeds() {
        if (BinderUtil.isLiveChat(binderModel) && !binderModel.getOwner().isMyself()) {
            for (BinderMember client : binderModel.getClients()) {
                if (client.isClient()) {
                    return true;
                }
            }
            for (User member : binderModel.getMembers()) {
                if (member.isClient()) {
                    return member.isActive();
                }
            }
        }
        return BinderUtil.isLiveChat(binderModel)
                && (BinderUtil.getStatus(binderModel) == 20 || BinderUtil.getStatus(binderModel) == 10);
    }

    /**
     * Only service binders whose category is not always open can be closed. They count as closed
     * when the office status value is 60. Example: a service binder of a regular category with
     * office status 60 gives true; any non-service room gives false.
     */
    static boolean isOfficeClosed(Room room) {
        if (room != null && room.isServiceBinder() && !BinderCategory.isAlwaysOpen((int) room.getCategory())) {
            int officeStatus = AppContext.getInstance().getOfficeStatus().getValue();
            Log.d(TAG, "isOfficeClosed: office status={}", officeStatus);
            return officeStatus == 60;
        }
        return false;
    }

    /**
     * True only when the organisation's contact is closed and the binder's category is 40 or 60,
     * or the binder is a local board. A missing contact counts as open.
     */
    static boolean isBinderClosed(Room binder) {
        Contact admin = ItemLookup.findContact(binder.getOrgId());
        if (admin == null) {
            return false;
        }
        boolean closed = admin.isClosed();
        long type = binder.getCategory();
        return closed && (type == 40L
                || type == 60L
                || binder.isLocalBoard());
    }

    @Override
    public void requestPublicViewUrl(final BinderFile file, final List<Page> pages) {
        if (file == null) {
            return;
        }
        if (mView != null) {
            mView.showProgress();
        }
        emailedFile = file;
        ChatService fileManager = new BinderFileManager();
        fileManager.init(feedStore.getBinder(), null, null);
        fileManager.requestPublicViewUrl(Arrays.asList(new BinderFile[]{file}), pages, new Reporter() {
            @Override
            public void onUrlsReady(String viewUrl, String pictureUrl, String downloadUrl) {
                if (mView != null) {
                    mView.hideProgress();
                    mView.onPublicViewUrlReady(file, pages, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (mView != null) {
                    mView.hideProgress();
                    mView.onPublicViewUrlFailed(code, message);
                }
            }
        });
    }

    @Override
    public void requestDownloadUrl(final String fileName, List<Page> pages, boolean originalv2) {
        Log.d(TAG, "requestDownloadUrl(), url={}", fileName);
        if (pages == null || pages.isEmpty()) {
            return;
        }
        final Page page = pages.get(0);
        final BinderFile file = page.getFile();
        String name = null;
        if (file != null) {
            name = file.getName();
        }
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(page.getPageNumber());
        }
        if (page.getPageType() == 70) {
            name = name + ".mp4";
        }
        if (page.getPageType() == 20) {
            name = name + ".html";
        }
        if (!originalv2) {
            if (name.contains(".")) {
                name = name.substring(0, name.indexOf("."));
            }
            name = name + ".pdf";
        }
        final String finalName = name;
        if (mView != null) {
            mView.showProgress();
        }
        ChatService fileManager = new BinderFileManager();
        fileManager.init(feedStore.getBinder(), null, null);
        fileManager.requestPublicViewUrl(null, pages, new Reporter() {
            @Override
            public void onUrlsReady(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);

                // The URL joins the API host, /board/, the binder id and fileName, then keeps the
                // part of the returned download URL that starts at its last &t=. Example: binder
                // b1, fileName /x and a download URL ending in &t=k give host/board/b1/x&t=k.
                final String apiHost = AppContext.getInstance().getApiHost() + "/board/";
                String finalDownloadUrl = apiHost + binder.getBinderId() + fileName + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                if (mView != null) {
                    mView.hideProgress();
                    mView.onDownloadUrlReady(finalDownloadUrl, finalName, file);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                if (mView != null) {
                    mView.hideProgress();
                    mView.onDownloadUrlFailed(code, message);
                }
            }
        });
    }

    @Override
    public void requestAttachmentDownloadUrl(final String url, final Attachment2 attachment) {
        Log.d(TAG, "requestDownloadUrl(), url={}", url);
        if (attachment == null) {
            return;
        }
        final String name = attachment.getName();
        if (feedStore != null) {
            showProgress();
            feedStore.fetchPublicViewUrl(attachment, new Reporter() {
                @Override
                public void onUrlsReady(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String apiHost = AppContext.getInstance().getApiHost() + "/board/" + binder.getBinderId() + url;
                    String finalDownloadUrl = apiHost + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (mView != null) {
                        mView.onDownloadUrlReady(finalDownloadUrl, name, attachment.getFile());
                    }
                    hideProgress();
                }

                @Override
                public void onFailed(int code, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", code, message);
                    if (mView != null) {
                        mView.onDownloadUrlFailed(code, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void deleteBinderFile(String fileId) {
        if (feedStore != null) {
            feedStore.deleteFile(fileId, null);
        }
    }

    @Override
    public boolean notifyCallError(int code, String error) {
        CallErrorHandler controller = MeetController.getCallErrorHandler();
        if (controller != null) {
            controller.onCallError(code, error);
            return true;
        }
        return false;
    }

    @Override
    public boolean openMeetCall() {
        if (binder != null && chatController != null && chatController.getMeetHandler() != null) {
            MeetController.startMeet(binderModel, null);
            return true;
        }
        return false;
    }

    @Override
    public void copyLink(final Feed feed) {
        showProgress();
        if (feedRequests != null) {
            feedRequests.copyLink(feed, new ResultCallback<String>() {
                @Override
                public void onCompleted(String data) {
                    hideProgress();
                    if (mView != null) {
                        mView.onLinkCopied(data);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void deleteFeedOrComment(Feed feedItem) {
        if (feedItem != null) {
                String att = feedItem.getAttachmentName();

                if (att != null && att.length() > 0) {
                    deleteFeed(feedItem, true);
                } else {
                    deleteFeed(feedItem, false);
                }

        }
    }

    @Override
    public void deleteFeed(Feed feedItem, boolean deleteAttOnly) {
        if (feedItem == null) {
            return;
        }
        if (feedRequests != null) {
            feedRequests.deleteFeed(feedItem, deleteAttOnly, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void entity) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void resetLocalBoard() {
        if (binderModel != null && binderModel.isLocalBoard()) {
            localBoardSyncing = false;
            syncLocalBoard(null);
        }
    }

    @Override
    public String getBinderId() {
        if (binder != null) {
            return binder.getBinderId();
        }
        return null;
    }

    @Override
    public void onWarningCode(int code, String error) {
        if (mView != null) {
            mView.updatePendingCount(0);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        markReadIfVisible(visible);

        if (binder != null) {
            BinderReadTracker.getInstance().markRead(binder.getBinderId());
        }
    }

    @Override
    public void publishVisibility(boolean show) {
        BusEvent e = new BusEvent(Boolean.valueOf(show), 162);
        AppEventBus.getInstance().post(e);
    }

    @Override
    public void shareFeedToBinder(Feed feed, UserBinder target, long feedSequence) {
        new PublicLinkFetcher(feed, feedSequence).shareToBinder(target);
    }

    @Override
    public void markAsUnarchived() {
        if (binder != null) {
            Log.d(TAG, "markAsUnarchived: ");
            SdkRepositories.getInstance().getBinderRepository().setArchived(Collections.singletonList(binder.getId()), false, new ResultCallback<List<String>>() {
                @Override
                public void onCompleted(List<String> ids) {
                    if (mView != null) {
                        mView.onUnarchived();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mView != null) {
                        mView.onUnarchiveFailed(errorCode, errorMessage);
                    }
                }
            });
        } else {
            Log.w(TAG, "markAsUnarchived: invalid user binder!");
        }
    }

    @Override
    public String getDisplayName(Feed feed) {
        String hostName = null;
        if (binderModel.getOwner() != null) {
            hostName = UserNameUtil.getDisplayName(binderModel.getOwner());
        }
        String createDateStr = DateUtils.formatDateTime(AppContext.getInstance().getContext(),
                feed.getMeetTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return AppContext.formatString(R.string.meet_scheduled_by,
                TextUtils.isEmpty(hostName) ? "" : hostName, createDateStr);
    }

    @Override
    public void deleteFeedFilesOfFlow(Feed feed) {
        if (feed == null) {
            return;
        }
        deleteFeedFiles(feed.getFlowContainer());
    }

    @Override
    public void deleteSignatureFile(Feed feed) {
        if (feed == null) {
            return;
        }
        Document2 signFile = feed.getSignatureFile();
        if (feedStore != null) {
            feedStore.deleteSignatureFile(signFile, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void entity) {
                    Log.i(TAG, "deleteSignatureFile(), completed.");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteSignatureFile(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * parent may be null, as addTodo passes. The result is only logged on failure.
     */
    public void createTodo(String msg, String parent, List<String> attachments) {
        if (feedRequests != null) {
            feedRequests.createTodo(msg, parent, attachments, new ResultCallback<Task>() {
                @Override
                public void onCompleted(Task todo) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void addTodo(String msg, List<String> attachments) {
        createTodo(msg, null, attachments);
    }

    @Override
    public boolean isUpToDate() {
        return upToDate != null && upToDate;
    }
    
    @Override
    public boolean isAvailable() {
        return BinderUtil.isAvailable(binderModel);
    }
    
    @Override
    public boolean isDeletable() {
        if (upToDate != null) {
            return BinderUtil.isLiveChat(binderModel);
        }
        return BinderUtil.canConnectSocial(binder);
    }

    /** Feeds can be selected (copied, forwarded) unless the conversation is read-only. */
    @Override
    public boolean isSelectable() {
        return !isReadOnlyBinder();
    }

    @Override
    public String getTitle() {
        return feedStore == null ? null : feedStore.getTitle();
    }

    @Override
    public boolean isArchived() {
        return binder != null && binder.isArchived();
    }

    @Override
    public void setFavorite(Feed todo, boolean favorite) {
        if (feedRequests != null) {
            showProgress();
            feedRequests.setFavorite(todo, favorite, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "setFavorite errorCode = {}, message = {}", errorCode, errorMessage);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public int getBinderType() {
        if (binder != null) {
            return binder.getBinderType();
        }
        return 0;
    }

    @Override
    public void updateComment(Feed feed, String comment, List<String> atStrList) {
        if (feed == null) {
            return;
        }

        Comment cmt = null;
        Page page = null;
        if (feed.isReply()) {
            cmt = feed.getReplyComment();
            page = cmt.getPage();
        } else {
            cmt = feed.getComment();
            page = feed.getPage();
        }
        if (cmt == null || page == null)
            return;

        String org_cmt = comment;
        String org_html_cmt = comment;
        if (!TextUtils.isEmpty(comment)) {
            // Each replacement key is used by String.replaceAll as a regular expression, and each
            // value as a replacement string in which $ and backslashes are special. The HTML form
            // keeps the original text only when some replacement changed it; otherwise it is sent
            // empty.
            Iterator it = ReplacementMap.getReplacements().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                org_cmt = org_cmt.replaceAll(pairs.getKey().toString(), pairs
                        .getValue().toString());
            }
            org_html_cmt = comment;
            if (org_cmt.equals(comment)) {
                org_html_cmt = "";
            }
        }

        // One-shot request bound to the page, cleaned up on either outcome.
        final MeetingApi c = new RequestConfig();
        c.init(page, null);
        c.setDelegate(SdkHooks.getDelegate());
        c.updateComment(cmt, org_cmt, org_html_cmt, atStrList, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void entity) {
                Log.i(TAG, "PAGE updateComment(), completed.");
                if (c != null) {
                    c.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, errorMessage);
                if (c != null) {
                    c.cleanup();
                }
            }
        });
    }

    @Override
    public void updateCommentOffline(final Feed feed, String comment, List<String> atStrList, boolean isDownload, final String previewFormat) {
        if (feedRequests != null) {
            String org_cmt = comment;
            String org_html_cmt = comment;
            if (!TextUtils.isEmpty(comment)) {
                Iterator it = ReplacementMap.getReplacements().entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    org_cmt = org_cmt.replaceAll(pairs.getKey().toString(), pairs
                            .getValue().toString());
                }
                org_html_cmt = comment;

                if (org_cmt.equals(comment)) {
                    org_html_cmt = "";
                }
            }
            feedRequests.updateComment(feed, org_cmt, org_html_cmt, atStrList, isDownload, previewFormat, null, null, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (StringHelper.isEmpty(previewFormat) == false){
                        try {
                            Gson gson = new Gson();
                            UrlPreview.LinkPreview linkPreview = gson.fromJson(previewFormat, UrlPreview.LinkPreview.class);
                            if (linkPreview != null) {
                                if (TextUtils.isEmpty(linkPreview.getTitle()) && TextUtils.isEmpty(linkPreview.getDescription())) {
                                    UrlPreview.fetch(linkPreview.getUrl(), new UrlPreview.PreviewCallback() {
                                        @Override
                                        public void onPreviewFailed() {

                                        }

                                        @Override
                                        public void onPreviewLoaded(UrlPreview.LinkPreview linkPreview) {
                                            try {
                                                Gson gson = new Gson();
                                                feedRequests.updateUrlPreview(feed,gson.toJson(linkPreview),null,null);
                                            } catch (Exception e) {
                                                Log.e(TAG, "parse url preview error");
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void deleteComment(Feed feed) {
        if (feed == null) {
            return;
        }
        Comment comment;
        Page page;
        if (feed.isReply()) {
            comment = feed.getReplyComment();
            page = comment.getPage();
        } else {
            comment = feed.getComment();
            page = feed.getPage();
        }
        if (comment == null || page == null) {
            return;
        }
        final MeetingApi c = new RequestConfig();
        c.init(page, null);
        c.deleteComment(comment, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void entity) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
                if (c != null) {
                    c.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, errorMessage);
                if (c != null) {
                    c.cleanup();
                }
            }
        });
    }

    @Override
    public void deleteFeedComment(Feed feed) {
        if (feed == null) {
            return;
        }
        if (feed.hasComment()) {
            feedRequests.deleteComment(ChatCodeUtil.getComment(feed), new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteComment errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void removeComment(final Comment comment) {
        if (feedRequests != null) {
            feedRequests.removeComment(comment, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (mView != null) {
                        mView.onCommentDeleted();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mView != null) {
                        mView.onDeleteCommentFailed(comment);
                    }
                }
            });
        }
    }

    @Override
    public List<Element2> getPageElements(Page page) {
        MeetingApi api = new RequestConfig();
        api.init(page, null);
        api.subscribeElements(new ResultCallback<List<Element2>>() {
            @Override
            public void onCompleted(List<Element2> elements) {
                elementsCache.set(elements);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        return elementsCache.get();
    }

    @Override
    public void deletePureTodo(Feed feed) {
        if (feed == null) {
            return;
        }
        Flow item = feed.getFlow();
        if (item == null) {
            return;
        }
        if (feedStore != null) {
            feedStore.deletePureTodo(item, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", i, s);
                }
            });
        }
    }

    @Override
    public void requestBinderSync() {
        if (feedStore != null) {
            feedStore.syncBinder(new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    @Override
    public void cancelUpload(Feed feed) {
        if (feedRequests != null) {
            feedRequests.cancelUpload(feed, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void res) {
                    Log.d(TAG, "cancelUploading(), success!");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "cancelUploading(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void sendVoiceMessage(Feed todo, String path, long duration, String replyId) {
        if (feedRequests != null) {
            feedRequests.sendVoiceMessage(todo, path, duration, replyId, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "sendVoiceMessage success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "sendVoiceMessage errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });

            if (mView != null) {
                mView.onMessageSent(null, members);
            }
        }
    }

    @Override
    public void sendTextMessage(String comment, String org_html_cmt, long beFromChannelId,
                                String uploadpath, List<String> atStrList, final String previewFormat) {
        if (feedRequests != null) {
            String org_cmt = comment;
            Iterator it = ReplacementMap.getReplacements().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                org_cmt = org_cmt.replaceAll(pairs.getKey().toString(), pairs
                        .getValue().toString());
            }
            String html_cmt = org_cmt.equals(comment) ? null : comment;
            feedRequests.sendTextMessage(org_cmt, html_cmt, atStrList, previewFormat, new ResultCallback<Feed>() {
                @Override
                public void onCompleted(final Feed feed) {
                    // After success, a preview with neither title nor description is fetched from
                    // its URL and stored on the new feed. Parse errors are caught.
                    if (StringHelper.isEmpty(previewFormat) == false){
                        try {
                            Gson gson = new Gson();
                            UrlPreview.LinkPreview linkPreview = gson.fromJson(previewFormat, UrlPreview.LinkPreview.class);
                            if (linkPreview != null) {
                                if (TextUtils.isEmpty(linkPreview.getTitle()) && TextUtils.isEmpty(linkPreview.getDescription())) {
                                    UrlPreview.fetch(linkPreview.getUrl(), new UrlPreview.PreviewCallback() {
                                        @Override
                                        public void onPreviewFailed() {

                                        }

                                        @Override
                                        public void onPreviewLoaded(UrlPreview.LinkPreview linkPreview) {
                                            try {
                                                Gson gson = new Gson();
                                                feedRequests.updateUrlPreview(feed,gson.toJson(linkPreview),null,null);
                                            } catch (Exception e) {
                                                Log.e(TAG, "parse url preview error");
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });

            if (mView != null) {
                mView.onMessageSent(atStrList, members);
            }
        }
    }

    /** Sends text that answers replyTo (a long press on a message, Reply); the view is told as for any message. */
    public void sendReply(Feed replyTo, String comment, List<String> atStrList) {
        if (feedRequests != null) {
            feedRequests.replyTextMessage(replyTo, comment, atStrList, null);
            if (mView != null) {
                mView.onMessageSent(atStrList, members);
            }
        }
    }

    /** Tells the other members that the user is typing here. */
    public void sendTypingIndication() {
        if (feedStore != null) {
            feedStore.fetchProfile(null);
        }
    }

    @Override
    public void updateTodoComment(Feed feed, String comment, List<String> atStrList) {
        if (feed == null) {
            return;
        }
        Task task = feed.getTask();
        if (task == null || task.isDeleted()) {
            return;
        }
        String org_cmt;
        String org_html_cmt;
        if (!TextUtils.isEmpty(comment)) {
            Iterator it = ReplacementMap.getReplacements().entrySet().iterator();
            org_cmt = comment;
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                org_cmt = org_cmt.replaceAll(pairs.getKey().toString(), pairs
                        .getValue().toString());
            }
            org_html_cmt = org_cmt.equals(comment) ? "" : comment;
        } else {
            org_html_cmt = org_cmt = comment;
        }
        final BoardService service = new TodoAttachmentLoader();
        service.init(task, null);
        service.setDelegate(SdkHooks.getDelegate());
        final ThirdPartyActions tp = SdkHooks.getThirdPartyActions();
        if (tp != null) {
            service.setPreActionHandler((payload, command) -> forwardPreAction(tp, payload, command));
        } else {
            service.setPreActionHandler(null);
        }
        service.updateComment(feed.getCommentSequence(), org_cmt, org_html_cmt, atStrList, null, null, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void entity) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
                if (service != null) {
                    service.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, errorMessage);
                if (service != null) {
                    service.cleanup();
                }
            }
        });
    }

    @Override
    public void deleteTodoComment(Feed feed) {
        if (feed == null) {
            return;
        }
        Task task = feed.getTask();
        if (task == null || task.isDeleted()) {
            return;
        }
        final BoardService service = new TodoAttachmentLoader();
        service.init(task, null);
        service.deleteComment(feed.getCommentSequence(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void entity) {
                Log.i(TAG, "Todo deleteComment(), completed.");
                if (service != null) {
                    service.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, errorMessage);
                if (service != null) {
                    service.cleanup();
                }
            }
        });
    }

    @Override
    public void deleteTodoFiles(Feed feed) {
        if (feed == null) {
            return;
        }
        Task task = feed.getTask();
        if (task == null || task.isDeleted()) {
            return;
        }
        deleteFeedFiles(feed.getTodoContainer());
    }

    /**
     * Nothing happens for an empty list or when no navigator is current.
     */
    public void sendUrisToBinder(List<Uri> uris) {
        if (uris != null && uris.size() > 0 && BinderNavigator.getCurrent() != null) {
            BinderNavigator.getCurrent().uploadUris(uris, null);
        }
    }

    /**
     * Wraps the paths in bus event 123 marked REQUEST_FROM CHAT and hands it to the current
     * navigator. onSubscribeEvent checks that same marker for type 120.
     */
    public void sendPathsToBinder(List<String> filePaths) {
        if (filePaths != null && filePaths.size() > 0) {
            BusEvent e = new BusEvent(null, 123);
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", "CHAT");
            e.setArguments(bundle);
            e.setExtra(filePaths);
            if (BinderNavigator.getCurrent() != null) {
                BinderNavigator.getCurrent().onUploadEvent(e);
            }
        }
    }

    @Override
    public void acknowledgeTransaction(Transaction entity, long who) {
        TransactionSession state = new TransactionSession();
        state.init(entity, null);
        state.acknowledge(who, null);
    }

    @Override
    public void deleteTransactionFeed(Feed feed) {
        BinderTransaction service = new BinderTransaction();
        service.setBinder(feed.getBinderRef());
        service.delete(feed.getTransactionId(), null);
    }

    @Override
    public void deleteTransactionFiles(Feed feed) {
        if (feed == null) {
            return;
        }
        deleteFeedFiles(feed.getTransactionContainer());
    }

    /**
     * folder may be null, as uploadOpenInFiles passes, for the binder's root. Only failures are
     * logged.
     */
    public void createUrlFile(String name, BinderFolder folder, String url) {
        ContentService service = new WhiteboardRequest();
        service.setBinder(binderModel);
        service.init(null, SdkHooks.getDelegate());
        service.createUrlFile(null, folder, name, url, false, null, new ResultCallback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {

            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void setBookmark(Flow flow, boolean isBookmark) {
        if (flow == null) {
            return;
        }
        final FlowService service = new FlowServiceImpl();
        service.init(flow, null, null);
        service.setBookmark(isBookmark, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void arg) {
                service.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "setBookmark errorCode = {}, message = {}", errorCode, errorMessage);
                service.cleanup();
            }
        });
    }

    @Override
    public void onTeamsAdded(List<KeyValue> arg0) {
        applySocialSuspended(arg0);
        applyInboxTip(arg0);
    }

    @Override
    public void onTeamsRemoved(List<KeyValue> arg0) {
        applySocialSuspended(arg0);
        applyInboxTip(arg0);
    }

    @Override
    public void onTeamsChanged(List<KeyValue> arg0) {
        applySocialSuspended(arg0);
        applyInboxTip(arg0);
    }

    /**
     * Inbox binders only. A per-user key decides when present: value "0" shows the tip. Without
     * the key the tip shows by default. Users with a business inbox show it only when there are
     * unread feeds or the tip was already shown. A null list does nothing.
     */
    private void applyInboxTip(List<KeyValue> preferences) {
        if (!binderModel.isInbox()) {
            return;
        }
        if (preferences != null) {
            for (KeyValue kv : preferences) {
                if (kv.getKey().equals("MXInboxTipShownFlag_" + SessionManager.getInstance().getMyself().getUserId())) {
                    if (mView != null) {
                        mView.showInboxTip("0".equals(kv.getValue()));
                    }
                    return;
                }
            }
            boolean flag = true;
            if (SessionManager.getInstance().getMyself().hasBizInbox()) {
                BinderTipCheck binderTipCheck = new BinderTipCheck(binderModel, hasBoardOwnerDelegate());
                flag = binderTipCheck.hasUnreadFeeds() || binderTipCheck.isTipShown();
            }
            if (mView != null) {
                mView.showInboxTip(flag);
            }
        }
    }

    /**
     * Stops at the first API_BELRAZO_SOCIAL_SUSPENDED key. When that key is absent, the previous
     * flag stays and nothing refreshes.
     */
    private void applySocialSuspended(List<KeyValue> preferences) {
        if (preferences != null) {
            for (KeyValue kv : preferences) {
                if (kv.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(kv.getValue());
                    if (mView != null) {
                        mView.setSocialSuspended(socialSuspended);
                    }
                    refreshSendState();
                    refreshToolbar();
                    return;
                }
            }
        }
    }

    /**
     * Moves a single file described by a parcelled BinderFileVO. The file is rebuilt with just its
     * item and object ids and moved into the target binder and optional folder. Events without
     * arguments, with an action module other than 2, or with another entity type are ignored.
     */
    private void moveFeedFiles(BusEvent event) {
        List<BinderFile> files;
        BinderFolderVO target;
        final UserBinder targetBinder;
        ChatService fileOpr;
        Bundle action_data = event.getArguments();
        if (action_data == null) {
            return;
        }
        if (action_data.getInt("action_module") != 2) {
            return;
        }
        Object data = ParcelUtils.unwrap(action_data.getParcelable("entity"));
        if (!(data instanceof BinderFileVO)) {
            return;
        }
        BinderFileVO file = (BinderFileVO) data;
        BinderFile binderFile = new BinderFile();
        binderFile.setItemId(file.getItemId());
        binderFile.setObjectId(file.getObjectId());
        files = new ArrayList<>();
        files.add(binderFile);
        target = (BinderFolderVO) ParcelUtils.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
        BinderFolder folder = target != null ? target.toBinderFolder() : null;
        targetBinder = (UserBinder) event.getData();
        fileOpr = new BinderFileManager();
        fileOpr.init(feedStore.getBinder(), null, null);
        fileOpr.moveFiles(files, targetBinder, folder, ItemUtils.resolveFileNames(files, action_data.getStringArrayList("arg_file_list")), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (mView != null) {
                    mView.onFilesMoved(targetBinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (mView != null) {
                    mView.onMoveFilesFailed();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Depends only on the user's account, not on this binder.
     */
    public boolean isPersonalBoard() {
        return CoreContext.getInstance().getSessionContext().getMyself().isPersonalAccount();
    }

    @Override
    public void onFeedsLoadFailed(int i, String s) {

    }

    @Override
    public void onBinderLoadFailed(int i, String s) {

    }

    @Override
    public void onItemsChanged(RemoteApi.StatusInfo i) {
        if (mView != null) {
            mView.onStatusChanged(i);
        }
    }

    @Override
    public void onActionsChanged(List<ActionEntity> entities, boolean isPending) {

    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public void setCopiedTodo(Task todo) {
        copiedTodo = todo;
    }

    @Override
    public void setCopiedFiles(List<BinderFile> files) {
        copiedFiles = files;
    }

    @Override
    public void fetchPublicLinkForShare(final Feed feed, Attachment2 file) {
        if (feedStore != null) {
            publicLinkTarget = file;
            showProgress();
            feedStore.fetchPublicViewUrl(file, new Reporter() {
                @Override
                public void onUrlsReady(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (mView != null) {
                        mView.onShareLinkReady(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    hideProgress();
                }

                @Override
                public void onFailed(int code, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", code, message);
                    if (mView != null) {
                        mView.onShareLinkFailed(code, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public boolean sendAction(String action, String value, String desc) {
        if (binder != null && chatController != null
                && chatController.getActionSender() != null) {
            chatController.getActionSender().handle(null,
                    new ActionRequest(action, desc));
            return true;
        }
        return false;
    }

    @Override
    public void reportStatus(final long status) {
        if (feedStore != null) {
            feedStore.reportStatus((int) status, null, null, new ResultCallback<Void>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "errorCode=" + i + " ,message=" + s);
                    if (mView != null && (status == 10L || status == 12L)) {
                        mView.showBinderStatus(binderModel, true);
                    }
                }

                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "response==status=" + status);
                }
            });
        }
    }

    @Override
    public void setRemindMe(final Task todo, long dueDateTimeMillis) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", dueDateTimeMillis);
        final BoardService service = new TodoAttachmentLoader();
        service.init(todo, null);
        service.setReminder(dueDateTimeMillis, true, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "setRemindMe: success");
                if (service != null) {
                    service.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, errorMessage);
                if (service != null) {
                    service.cleanup();
                }
            }
        });
    }

    @Override
    public void setFeedUnread(Feed feed) {
        if (feed.getCreatedTime() > binder.getFirstUnreadTime() && binder.getFirstUnreadTime() != 0) {
            Log.d(TAG, "setFeedUnread: the feed create time is > first unread time, skip");
            return;
        }
        if (feedStore != null) {
            Log.d(TAG, "setFeedUnread feed = {}", feed);
            feedStore.setFeedUnread(feed, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d(TAG, "setFeedUnread onCompleted");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "errorCode=" + errorCode + " ,message=" + errorMessage);
                }
            });
        }
    }

    @Override
    public void updatePin(String id, String pin, boolean isAdd) {
        if (pinController == null) {
            return;
        }
        if (isAdd) {
            pinController.createPin(id, pin, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (mView != null) {
                        mView.onPinChanged(true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + errorMessage);
                }
            });
        } else {
            pinController.deletePin(id, pin, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (mView != null) {
                        mView.onPinChanged(false);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + errorMessage);
                }
            });
        }
    }

    @Override
    public boolean canEditBinder() {
        if (binderModel != null && binderModel.isRestricted()) {
            return false;
        }
        return binderModel != null && !binderModel.isArchived() && !binderModel.isDeleted()
                && !TextUtils.isEmpty(binderModel.getName());
    }

    @Override
    public boolean canCopyMoveAnotherBinder() {
        return (binderTags == null)
                || !binderTags.containsKey("Allow_CopyMove_AnotherBinder")
                || binderTags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public void setBaseFeed(String token, Long milliseconds) {
        if (token == null) {
            baseFeedSequence = milliseconds;
            baseFeedToken = null;
            baseFeedTime = null;
        } else {
            baseFeedSequence = null;
            baseFeedToken = token;
            baseFeedTime = milliseconds;
        }
    }

    @Override
    public void setNotifications(boolean silent) {
        if (feedStore != null) {
            feedStore.setNotifications(silent);
        }
    }

    @Override
    public void loadMoreFeeds(final boolean isBackward, final Integer oldCount, final boolean readyToLoadMore) {
        Log.d(TAG, "loadMoreFeeds, isBackward={}", isBackward);
        Feed anchor = null;
        if (!feeds.isEmpty()) {
            anchor = isBackward ? feeds.get(0) : feeds.get(feeds.size() - 1);
        }

        // The count grows from the caller's old count: null or below 30 gives 30, anything else
        // adds 30. Example: 45 gives 75.
        Integer newCount = null;
        if (oldCount == null) {
            newCount = Integer.valueOf(30);
        } else if (oldCount.intValue() < 30) {
            newCount = Integer.valueOf(30);
        } else {
            newCount = Integer.valueOf(oldCount.intValue() + 30);
        }

        // Backward pages ask for newCount feeds before the anchor, and forward pages ask for 30
        // after it.
        Integer newCount2 = isBackward ? newCount : null;
        Integer newCount3 = isBackward ? null : Integer.valueOf(30);
        feedRequests.loadFeeds(anchor == null ? null : Long.valueOf(anchor.getSequence()), newCount2, newCount3, new ResultCallback<Collection<Feed>>() {
            @Override
            public void onCompleted(Collection<Feed> feeds) {
                if (feeds == null) {
                    return;
                }
                Log.d(TAG, "loadMoreFeeds, isBackward={}, count={}", isBackward, feeds.size());
                int pos = 0;
                // Backward results are inserted at increasing positions from the front, so the
                // page keeps its own order ahead of the existing feeds.
                for (final Feed e : feeds) {
                    if (isBackward) {
                        ChatPresenterImpl.this.feeds.add(pos++, e);
                    } else {
                        ChatPresenterImpl.this.feeds.addLast(e);
                    }
                }
                // An empty forward page means the window now reaches the newest feed.
                if (!isBackward && feeds.isEmpty()) {
                    endOfFeeds = true;
                }

                if (mView != null) {
                    mView.onMoreFeedsLoaded(new ArrayList<>(feeds), isBackward, readyToLoadMore);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "loadMoreFeeds, isBackward={}, error={}, message={}", isBackward, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void loadFeeds(boolean after) {
        if (!after && endOfFeeds) {
            return;
        }
        loadMoreFeeds(after, null, false);
    }

    @Override
    public boolean isEndOfFeeds() {
        return endOfFeeds;
    }

    @Override
    public void reloadOrClear() {
        if (endOfFeeds) {
            if (mView != null) {
                mView.scrollToBottom();
            }
        } else {
            reloadFeeds();
        }
    }

    @Override
    public void reloadFeeds() {
        Log.i(TAG, "reloadFeeds, mBaseFeedSequence = {}", baseFeedSequence);
        Integer newCount = Integer.valueOf(30);
        if (baseFeedSequence != null) {
            endOfFeeds = false;
            loadFeedsBy(baseFeedSequence, newCount, newCount);
        } else {
            if (baseFeedTime != null && baseFeedToken != null) {
                if (feedStore != null) {
                    // Resolves the item, or a task's feed, to a sequence and scrolls to it. It
                    // then clears token and time, so the recursive call takes the sequence branch,
                    // or the newest-feeds branch when no feed was found. A null item or a failure
                    // leaves everything unchanged.
                    feedStore.findItem(baseFeedToken, baseFeedTime, new ResultCallback<Item>() {
                        @Override
                        public void onCompleted(Item entity) {
                            if (entity == null) {
                                return;
                            }
                            Feed feed = null;
                            if (entity instanceof Feed) {
                                feed = (Feed) entity;
                            } else if (entity instanceof Task) {
                                Task todo = (Task) entity;
                                feed = todo.getFeed();
                            }
                            if (feed != null) {
                                baseFeedSequence = feed.getSequence();
                            }
                            if (mView != null) {
                                mView.scrollToFeed(feed);

                            }
                            baseFeedToken = null;
                            baseFeedTime = null;
                            reloadFeeds();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
                return;
            }
            endOfFeeds = true;
            loadFeedsBy(null, newCount, null);
        }
    }

    /**
     * Replaces the whole window and the view's list, but only while a view is attached; otherwise
     * the result is dropped.
     */
    public void loadFeedsBy(final Long baseFeedSequence, Integer before, Integer after) {
        Log.i(TAG, "loadFeedsBy, mBaseFeedSequence = {}", baseFeedSequence);
        feedRequests.loadFeeds(baseFeedSequence, before, after, new ResultCallback<Collection<Feed>>() {
            @Override
            public void onCompleted(Collection<Feed> feeds) {
                if (feeds == null) {
                    return;
                }
                Log.i(TAG, "loadFeedsBy, baseFeedSequence={}, count={}", baseFeedSequence, feeds.size());
                if (ChatPresenterImpl.this.mView == null) {
                    return;
                }
                ChatPresenterImpl.this.feeds.clear();
                ChatPresenterImpl.this.feeds.addAll(feeds);
                ChatPresenterImpl.this.mView.setListItems(new ArrayList<>(ChatPresenterImpl.this.feeds));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "loadFeedsBy, baseFeedSequence={}, error={}, message={}", baseFeedSequence, errorCode, errorMessage);
            }
        });
    }

    /**
     * Checks the loaded binder's members for the current user, and dismisses the chat controller
     * when the user is absent.
     */
    private void closeChatIfIdle() {
        if (feedStore == null) {
            return;
        }
        boolean present = false;
        List<BinderMember> members = feedStore.getBinder().getMembers();
        for (BinderMember member : members) {
            if (member.isMyself()) {
                present = true;
                break;
            }
        }
        if (!present) {
            dismissChatController();
        }
    }

    @Override
    public void loadMembers() {
        if (feedStore != null) {
            feedStore.fetchMembers(false, new ResultCallback<List<BinderMember>>() {
                @Override
                public void onCompleted(final List<BinderMember> data) {
                    if (SessionManager.getInstance().getMyself().canSeeInvitedMembers()) {
                        feedStore.fetchInvitedMembers(new ResultCallback<List<BinderMember>>() {
                            @Override
                            public void onCompleted(List<BinderMember> dataInvited) {
                                data.addAll(dataInvited);
                                ChatPresenterImpl.this.members = data;
                                if (mView != null) {
                                    mView.setMembers(data);

                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                            }
                        });
                    } else {
                        ChatPresenterImpl.this.members = data;
                        if (mView != null) {
                            mView.setMembers(data);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
    }

    @Override
    public boolean canShowInputBar() {
        if (chatController != null && chatController.getInputChecker() != null) {
            if (!chatController.getInputChecker().isAllowed()) {
                return false;
            }
        }

        if (binderModel != null) {
            return !BinderUtil.isReadOnly(binderModel);
        } else if (binder != null) {
            return !BinderUtil.isReadOnlyUserBinder(binder);
        }
        return true;
    }

    @Override
    public void findContact(final String email) {
        if (feedRequests != null) {
            final Feed item = feedRequests.getFeedById(email);
            if (mView != null) {
                mView.showFeed(item);
            }
        }
    }

    @Override
    public void setInboxTipShown(boolean isShown) {
        Map<String, String> kvs = new HashMap<>();
        kvs.put("MXInboxTipShownFlag_" + SessionManager.getInstance().getMyself().getUserId(),
                isShown ? "0" : "1");

        if (feedStore != null) {
            feedStore.updateSettings(kvs, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Sticky subscriber on the main thread, so a sticky BusEvent posted earlier is delivered on
     * registration. Only type 128 removes its sticky event here. Each branch handles one event
     * type and ends by clearing the state it consumed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(BusEvent event) {
        int type = event.getType();
        // E-mail of a public link: the contacts' e-mails go to feedStore for publicLinkTarget
        // (link type 2) or to a BinderFileManager for emailedFile (link type 1). The saved target
        // is cleared on either outcome.
        if (type == 112) {
            int linkType = event.getArguments().getInt("email_public_link_type");
            List contacts = (List) event.getData();
            event.getArguments().getString("email_public_link_url");
            List<String> emails = new ArrayList<>();
            if (contacts != null) {
                for (ContactItem contact : (List<ContactItem>) contacts) {
                    emails.add(contact.getEmail());
                }
            }
            if (linkType == 2) {
                if (feedStore != null && publicLinkTarget != null) {
                    feedStore.emailPublicViewUrl(publicLinkTarget, emails, null, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            publicLinkTarget = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                            publicLinkTarget = null;
                        }
                    });
                }
            } else if (linkType == 1) {
                if (emailedFile == null) {
                    return;
                }
                ChatService fileManager = new BinderFileManager();
                fileManager.init(binderModel, null, null);
                List<BinderFile> files = new ArrayList<>();
                files.add(emailedFile);
                fileManager.emailPublicViewUrl(null, files, null, emails, null, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        emailedFile = null;
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, errorMessage);
                        emailedFile = null;
                    }
                });
            }
        } else if (type == 124) {
            // Copies copiedFiles to the target binder and folder, keeping the origin when that
            // feature flag is on. The view learns whether the target is this binder.
            Bundle args = event.getArguments();
            if (args.getInt("action_module") == 2) {
                BinderFolderVO vo = (BinderFolderVO) ParcelUtils.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                BinderFolder folder = vo != null ? vo.toBinderFolder() : null;
                final UserBinder target = (UserBinder) event.getData();
                if (target == null) {
                    copiedFiles = null;
                    return;
                }
                if (fileOperations != null && copiedFiles != null) {
                    boolean keepOrigin = FeatureManager.getInstance().isEnabled(R.bool.keep_file_origin_on_copy);
                    List<String> names = ItemUtils.resolveFileNames(copiedFiles, args.getStringArrayList("arg_file_list"));
                    fileOperations.copyFiles(copiedFiles, target.getBinderId(), folder, names, keepOrigin, false, null, new ResultCallback<List<BinderFile>>() {
                        @Override
                        public void onCompleted(List<BinderFile> files) {
                            if (mView != null) {
                                mView.onCopied(target, isSameBinder(target));
                            }
                            copiedFiles = null;
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, errorMessage);
                            if (mView != null) {
                                mView.onCopyFailed();
                            }
                            copiedFiles = null;
                        }
                    });
                }
            }
        } else if (type == 126) {
            // Moves a file described in the event through moveFeedFiles.
            moveFeedFiles(event);
        } else if (type == 128) {
            // Highlights the feed, then removes the sticky event so a later registration does not
            // highlight it again.
            Feed feed = (Feed) event.getData();
            if (feed != null && mView != null) {
                mView.highlightFeed(feed, true);
            }
            AppEventBus.getInstance().removeSticky(event);
        } else if (type == 219) {
            // Only Boolean.TRUE enables the tip and marks the binder read right away; any other
            // value turns it off.
            if (event.getData() == Boolean.TRUE) {
                pendingShowTip = true;
                markReadIfVisible(false);
            } else {
                pendingShowTip = false;
            }
        } else if (type == 114) {
            // Forwards text to another binder through a temporary RelationService that is cleaned
            // up when the forward ends. The temporary interactor is cleaned up right after the
            // request is issued. An empty text sends nothing.
            UserBinder target = (UserBinder) event.getData();
            Bundle bundle = (Bundle) event.getExtra();
            String oldCustomInfo;
            String text;
            String urlPreview;
            if (bundle != null) {
                text = bundle.getString("data");
                urlPreview = bundle.getString("url_preview");
                oldCustomInfo = bundle.getString("old_custom_info", "");
            } else {
                text = null;
                urlPreview = "";
                oldCustomInfo = "";
            }
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Log.d(TAG, "chat copy \"{}\" to binder {}:", text, target.getName());
            Room room = new Room();
            room.setBinderId(target.getBinderId());
            RemoteApi remoteApi = new BinderInteractor();
            remoteApi.setItemsListener(null);
            remoteApi.loadBinderById(target.getBinderId(), null);
            final RelationService relationService = new RelationServiceImpl();
            relationService.init(room, null);
            relationService.setDelegate(SdkHooks.getDelegate());
            showProgress();
            relationService.forwardTextMessage(text, null, urlPreview, oldCustomInfo, null, new ResultCallback<Void>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}", errorCode, errorMessage);
                    relationService.cleanup();
                    hideProgress();
                }

                @Override
                public void onCompleted(Void aVoid) {
                    relationService.cleanup();
                    hideProgress();
                }
            });
            remoteApi.cleanup();
        } else if (type == 115) {
            final UserBinder target = (UserBinder) event.getData();
            if (copiedTodo == null || target == null) {
                return;
            }
            Log.d(TAG, "todo copy to binder: {}", target.getName());
            showProgress();
            final BoardService service = new TodoAttachmentLoader();
            service.init(copiedTodo, null);
            service.copyTo(target, new ResultCallback<Task>() {
                @Override
                public void onCompleted(Task task) {
                    TodoCopyHelper.onTodoCopied(binder, target, copiedTodo);
                    service.cleanup();
                    copiedTodo = null;
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "copyTodo errorCode = {}, message = {}", errorCode, errorMessage);
                    service.cleanup();
                    copiedTodo = null;
                    hideProgress();
                }
            });
        } else if (type == 119) {
            Bundle args = event.getArguments();
            // Copies copiedFeed's resource to the target binder and folder under a resolved name;
            // a null target just clears it.
            if (args.getInt("action_module") == 2 && feedRequests != null && copiedFeed != null) {
                BinderFolderVO vo = (BinderFolderVO) ParcelUtils.unwrap(event.getArguments().getParcelable("BinderFolderVO"));
                BinderFolder folder = vo != null ? vo.toBinderFolder() : null;
                final UserBinder target = (UserBinder) event.getData();
                if (target == null) {
                    copiedFeed = null;
                    return;
                }
                String name = ItemUtils.resolveFileName(copiedFeed.getDisplayText(), args.getStringArrayList("arg_file_list"));
                feedRequests.copyFeedResource(copiedFeed, target, folder, name, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (mView != null) {
                            mView.onCopied(target, isSameBinder(target));
                        }
                        copiedFeed = null;
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, errorMessage);
                        if (mView != null) {
                            mView.onCopyFailed();
                        }
                        copiedFeed = null;
                    }
                });
            }
        } else if (type == 120) {
            // Tells the view an upload request from this chat was handled, recognised by the
            // REQUEST_FROM marker.
            Bundle bundle = event.getArguments();
            if (bundle != null && "CHAT".equals(bundle.getString("REQUEST_FROM"))) {
                if (mView != null) {
                    mView.onUploadRequestHandled();
                }
            }
        }
    }

    @Override
    public SpannableStringBuilder buildSpannableText(final Context ctx, final ChatFeedItem chatFeedItem) {
        String hintText = "";
        final int textColor = ThemeUtils.getColor(ctx, R.attr.linkColor, 0);
        final Feed item = chatFeedItem.getFeed();
        String actorName = ChatCodeUtil.getActorName(item);
        if (binderModel.isInbox() && item.getActor() != null && item.getActor().isCurrentUser()) {
            actorName = CoreContext.getInstance().getSessionContext().getMyself().getDisplayName();
        }
        final int type = item.getType();
        switch (type) {
            case 200:
            case 201: {
                // Types 200 and 201 give text only for attachment type 6, titled when the snippet
                // has a title.
                if (ChatCodeUtil.getAttachmentType(item) == 6) {
                    final Attachment2 snippet = item.getSnippet();
                    if (snippet != null && !TextUtils.isEmpty(snippet.getTitle())) {
                        hintText = AppContext.formatString(R.string.snippet_with_title, snippet.getTitle());
                    } else {
                        hintText = AppContext.getString(R.string.snippet);
                    }
                } else {
                    hintText = "";
                }
            }
            break;
            case 500: {
                final List<BinderMember> users = item.getMembers();
                final List<String> userNames = ChatCodeUtil.getMemberNames(item);

                // An empty member list leaves allInvited true, so a non-invitation feed with no
                // members uses the invited-joined wording.
                boolean allInvited = true;
                for (BinderMember mem : users) {
                    if (!mem.isInvited()) {
                        allInvited = false;
                        break;
                    }
                }

                if (!item.isInvitation() && allInvited) {
                    final String group = StringHelper.join(userNames, ", ");
                    hintText = userNames.size() == 1 ? AppContext.formatString(R.string.feed_invited_joined_one, group) : AppContext.formatString(R.string.feed_invited_joined_many, group);
                } else {
                    BinderMember actor = item.getActor();
                    BinderMember target = item.getTargetUser();
                    // A different actor and target add members; the same or a missing actor or
                    // target reads as the actor joining. User type 100 selects the feed_bot_added
                    // wording.
                    if (actor != null && target != null && !StringHelper.isEqual(actor.getUserId(), target.getUserId())) {
                        if (target.getUserType() == 100) {
                            hintText = AppContext.formatString(R.string.feed_bot_added, actorName, ChatCodeUtil.getGroupName(item));
                        } else if (chatFeedItem.isExpanded()) {
                            final String group = StringHelper.join(userNames, ", ");
                            hintText = AppContext.formatString(R.string.feed_members_added, actorName, group);
                        } else {
                            final int limit_count = 5;
                            // Example: eight names show the first five, then a more_count text for
                            // 3. subList is a view, so adding the text also extends userNames.
                            if (userNames.size() > limit_count) {
                                final int diff = userNames.size() - limit_count;
                                final List<String> subList = userNames.subList(0, limit_count);
                                final String translation = AppContext.getQuantityString(R.plurals.more_count, diff, diff);
                                subList.add(translation);
                                final String group = StringHelper.join(subList, ", ");
                                hintText = AppContext.formatString(R.string.feed_members_added, actorName, group);
                                SpannableStringBuilder sp = new SpannableStringBuilder(hintText);
                                final ForegroundColorSpan clickStyle = new ForegroundColorSpan(textColor);
                                // The link starts where the group begins in the full text, plus
                                // where the more-count text begins within the group, and spans its
                                // length.
                                int start = hintText.indexOf(group) + group.indexOf(translation);
                                sp.setSpan(new BinderLinkSpan(textColor, new BinderLinkSpan.OnClick() {
                                    @Override
                                    public void onClick(View widget, BinderLinkSpan link) {
                                        chatFeedItem.setExpanded(true);
                                        if (mView != null) {
                                            mView.refreshList();
                                        }
                                    }
                                }), start, translation.length() + start, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                                return sp;
                            }
                            final String group = StringHelper.join(userNames, ", ");
                            hintText = AppContext.formatString(R.string.feed_members_added, actorName, group);
                        }
                    } else {
                        hintText = AppContext.formatString(R.string.feed_member_joined, actorName);
                    }
                }
            }
            break;
            case 501: {
                hintText = AppContext.formatString(R.string.feed_member_left, actorName);
            }
            break;
            case 502: {
                // An empty name list reads as someone. Expanded items list every name, and more
                // than five names collapse into a link as in type 500.
                final List<String> userNames = ChatCodeUtil.getMemberNames(item);
                final String group = StringHelper.join(userNames, ", ");
                User from = item.getTargetUser();
                if (from != null && from.getUserType() == 100) {
                    hintText = AppContext.formatString(R.string.feed_bot_added, actorName, group);
                } else if (TextUtils.isEmpty(group)) {
                    String someone = AppContext.getString(R.string.someone);
                    hintText = AppContext.formatString(R.string.feed_members_added, actorName, someone);
                } else if (chatFeedItem.isExpanded()) {
                    hintText = AppContext.formatString(R.string.feed_members_added, actorName, group);
                } else {
                    if (userNames.size() > 5) {
                        final int diff = userNames.size() - 5;
                        final List<String> subList = userNames.subList(0, 5);
                        final String translation = AppContext.getQuantityString(R.plurals.more_count, diff, diff);
                        subList.add(translation);
                        final String subGroup = StringHelper.join(subList, ", ");
                        final String text = AppContext.formatString(R.string.feed_members_added, actorName, subGroup);
                        SpannableStringBuilder sp = new SpannableStringBuilder(text);
                        final ForegroundColorSpan clickStyle = new ForegroundColorSpan(textColor);
                        int start = text.indexOf(subGroup) + subGroup.indexOf(translation);
                        sp.setSpan(new BinderLinkSpan(textColor, new BinderLinkSpan.OnClick() {
                            @Override
                            public void onClick(View widget, BinderLinkSpan link) {
                                chatFeedItem.setExpanded(true);
                                if (mView != null) {
                                    mView.refreshList();
                                }
                            }
                        }), start, translation.length() + start, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return sp;
                    }
                    hintText = AppContext.formatString(R.string.feed_members_added, actorName, group);
                }
            }
            break;
            case 503: {
                hintText = AppContext.formatString(R.string.feed_member_removed, actorName);
            }
            break;
            case 504:
            case 505: {
                final List<BinderMember> users = item.getMembers();
                final List<String> userNames = ChatCodeUtil.getMemberNames(item);

                boolean allInvited = true;
                for (BinderMember mem : users) {
                    if (!mem.isInvited()) {
                        allInvited = false;
                        break;
                    }
                }

                if (!item.isInvitation() && allInvited) {
                    final String group = StringHelper.join(userNames, ", ");
                    hintText = userNames.size() == 1 ? AppContext.formatString(R.string.feed_invited_members_one, group) : AppContext.formatString(R.string.feed_invited_members_many, group);
                } else {
                    User from = item.getTargetUser();
                    if (from != null && from.getUserType() == 100) {
                        hintText = AppContext.formatString(R.string.feed_bot_removed, actorName, ChatCodeUtil.getGroupName(item));
                    } else if (type == 504) {
                        hintText = AppContext.formatString(R.string.feed_members_removed, actorName, ChatCodeUtil.getGroupName(item));
                    } else if (type == 505) {
                        if (chatFeedItem.isExpanded()) {
                            final String group = StringHelper.join(userNames, ", ");
                            hintText = AppContext.formatString(R.string.feed_members_removed_list, actorName, group);
                        } else {
                            if (userNames.size() > 5) {
                                final int diff = userNames.size() - 5;
                                final List<String> subList = userNames.subList(0, 5);
                                final String translation = AppContext.getQuantityString(R.plurals.more_count, diff, diff);
                                subList.add(translation);
                                final String group = StringHelper.join(subList, ", ");
                                final String text = AppContext.formatString(R.string.feed_members_removed_list, actorName, group);
                                SpannableStringBuilder sp = new SpannableStringBuilder(text);
                                final ForegroundColorSpan clickStyle = new ForegroundColorSpan(textColor);
                                int start = text.indexOf(group) + group.indexOf(translation);
                                sp.setSpan(new BinderLinkSpan(textColor, new BinderLinkSpan.OnClick() {
                                    @Override
                                    public void onClick(View widget, BinderLinkSpan link) {
                                        chatFeedItem.setExpanded(true);
                                        if (mView != null) {
                                            mView.refreshList();
                                        }
                                    }
                                }), start, translation.length() + start, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                                return sp;
                            }
                            final String group = StringHelper.join(userNames, ", ");
                            hintText = AppContext.formatString(R.string.feed_members_removed_list, actorName, group);
                        }
                    } else {
                        hintText = null;
                    }
                }
            }
            break;
            case 506: {
                BinderMember target = item.getTargetUser();
                // Owner role, then editor role (full wording when also an editor), then viewer. A
                // missing target also reads as viewer.
                if (target != null) {
                    if (target.isOwnerRole()) {
                        hintText = AppContext.formatString(R.string.feed_role_set_owner, actorName, ChatCodeUtil.getGroupName(item));
                    } else if (target.isEditorRole()) {
                        hintText = AppContext.formatString(target.isEditor() ? R.string.feed_role_set_editor_full : R.string.feed_role_set_editor, actorName, ChatCodeUtil.getGroupName(item));
                    } else {
                        hintText = AppContext.formatString(R.string.feed_role_set_viewer, actorName, ChatCodeUtil.getGroupName(item));
                    }
                } else {
                    hintText = AppContext.formatString(R.string.feed_role_set_viewer, actorName, ChatCodeUtil.getGroupName(item));
                }
            }
            break;
            case 250: {
                // More than one file gives the counted wording; otherwise the single-file wording.
                int count = item.getFileCount();
                hintText = count > 1 ? AppContext.formatString(R.string.feed_files_added, actorName, Integer.valueOf(count)) : AppContext.formatString(R.string.feed_file_added, actorName);
            }
            break;
            case 101: {
                hintText = AppContext.formatString(R.string.feed_binder_renamed, actorName, item.getNewName());
            }
            break;
            case 100: {
                hintText = AppContext.formatString(R.string.feed_binder_created, actorName);
            }
            break;
            case 240: {
                int count = item.getTodoCount();
                hintText = count > 1 ? AppContext.formatString(R.string.feed_todos_created, Integer.valueOf(count)) : AppContext.getString(R.string.feed_todo_created);
            }
            break;
            case 700: {
                String flowTitle = item.getFlowTitle();
                hintText = AppContext.formatString(R.string.feed_flow_started, actorName, flowTitle);
            }
            break;
            case 701: {
                String pageName = item.getFlowTitle();
                hintText = AppContext.formatString(R.string.feed_flow_updated, actorName, pageName);
            }
            break;
            case 703: {
                String flowTitle = item.getFlowTitle();
                hintText = AppContext.formatString(R.string.feed_flow_completed, actorName, flowTitle);
            }
            break;
            case 270: {
                String share = item.getSharedName();
                hintText = AppContext.formatString(R.string.feed_item_shared, actorName, share);
            }
            break;
            case 272: {
                String memo = item.getDisplayText();
                if (!TextUtils.isEmpty(memo)) {
                    hintText = AppContext.formatString(R.string.feed_note_with_text, memo);
                } else {
                    hintText = AppContext.getString(R.string.feed_note);
                }
            }
            break;
            case 1110: {
                String address = StringHelper.join(ChatCodeUtil.getMemberNames(item), ", ");
                String bizName = null;
                BinderMember m = item.getOwnerMember();
                if (m != null) {
                    bizName = UserNameUtil.getDisplayName(m);
                }
                if (StringHelper.isEmpty(bizName)) {
                    bizName = "";
                }
                // Actions 10, 20 and 30 give the created, accepted and completed wordings. Any
                // other action leaves the text empty.
                int flow_action = item.getAction();
                switch (flow_action) {
                    case 10:
                        hintText = AppContext.formatString(R.string.feed_request_created, actorName, address, BinderUtil.getBinderTitle(binder));
                        break;
                    case 20:
                        hintText = AppContext.formatString(R.string.feed_request_accepted, actorName, address, BinderUtil.getBinderTitle(binder), bizName);
                        break;
                    case 30:
                        hintText = AppContext.formatString(R.string.feed_request_completed, actorName, address, BinderUtil.getBinderTitle(binder), bizName);
                        break;
                }
            }
            break;
            case 1100: {
                String address = StringHelper.join(ChatCodeUtil.getMemberNames(item), ", ");
                String bizName = null;
                BinderMember m = item.getOwnerMember();
                if (m != null) {
                    bizName = UserNameUtil.getDisplayName(m);
                }
                if (StringHelper.isEmpty(bizName)) {
                    bizName = "";
                }
                int flow_action = item.getAction();
                switch (flow_action) {
                    case 10:
                        hintText = AppContext.formatString(R.string.feed_signature_created, actorName, address, BinderUtil.getBinderTitle(binder));
                        break;
                    case 20:
                        hintText = AppContext.formatString(R.string.feed_signature_accepted, actorName, address, BinderUtil.getBinderTitle(binder), bizName);
                        break;
                    case 30:
                        hintText = AppContext.formatString(R.string.feed_signature_completed, actorName, address, BinderUtil.getBinderTitle(binder), bizName);
                        break;
                }
            }
            break;
            case 1210: {
                User from = item.getCaller();
                if (from != null && from.getUserType() == 100) {
                    hintText = AppContext.formatString(R.string.feed_bot_meet_started, actorName);
                } else {
                    hintText = AppContext.formatString(R.string.feed_meet_started, actorName);
                }
            }
            break;
            case 1211: {
                User from = item.getCaller();
                if (from != null && from.getUserType() == 100) {
                    hintText = AppContext.formatString(R.string.feed_bot_meet_ended, actorName);
                } else {
                    hintText = AppContext.formatString(R.string.feed_meet_ended, actorName);
                }
            }
            break;
            case 1201: {
                hintText = AppContext.formatString(R.string.feed_file_added, actorName);
            }
            break;
            case 1202: {
                String fileName = item.getUrlFileName();
                hintText = AppContext.formatString(R.string.feed_url_added, actorName, fileName);
            }
            break;
            case 104: {
                hintText = FeatureManager.getInstance().isEnabled(R.bool.use_meeting_wording) ? AppContext.formatString(R.string.feed_meeting_scheduled, actorName) : AppContext.formatString(R.string.feed_binder_updated, actorName);
            }
            break;
            case 606: {
                String fileName = ItemNameUtil.getName(item.getTodoContainer());
                hintText = AppContext.formatString(R.string.feed_flow_deleted, actorName, fileName);
            }
            break;
            case 1121:
            case 1122: {
                final BinderMember assignTo = item.getAssignee();
                // Without an assignee the text stays empty.
                if (assignTo == null) {
                    break;
                }
                String username = UserNameUtil.getFullName(assignTo);
                String jobTitle = assignTo.getEmail();
                if (jobTitle == null) {
                    jobTitle = "";
                }
                final int state = item.getAssignState();
                // State 10 reads as assigned and 30 as reassigned by the actor; other states leave
                // the text empty. These use ctx.getString, not AppContext.
                if (state == 10) {
                    hintText = ctx.getString(R.string.feed_assigned_to, username, jobTitle);
                } else if (state == 30) {
                    hintText = ctx.getString(R.string.feed_reassigned_to, actorName, username, jobTitle);
                }
            }
            break;
            default: {
            }
            break;
        }
        return new SpannableStringBuilder(hintText);
    }

    @Override
    public boolean canAddFile() {
        if (binderModel != null && binderModel.isServiceBinder()
                && (!CoreContext.getInstance().getSessionContext().getMyself().isUploadAllowed() || !MeetFeature.isEnabled())) {
            return false;
        }

        if ((binderTags != null)
                && binderTags.containsKey("Show_Add_File")
                && !binderTags.get("Show_Add_File").equals("1")) {
            return false;
        }
        return (CoreContext.getInstance().getPermission() != null) ? CoreContext.getInstance().getPermission().canAddFile() : true;
    }

    @Override
    public void uploadOpenInFiles(UserBinder targetBinder) {
        Log.d(TAG, "uploadOpenInFiles()");
        if (targetBinder == null) {
            return;
        }
        UserBinder binderTemp = AppContext.getInstance().getOpenInBinder();
        List<Uri> tempFileUris = AppContext.getInstance().getOpenInUris();
        if (tempFileUris != null && !tempFileUris.isEmpty() && binderTemp != null
                && BinderUtil.isSameBinder(targetBinder, binderTemp)) {
            final List<String> filePaths = new ArrayList<>();
            for (Uri uri : tempFileUris) {
                if (LinkUtils.isFileLink(uri.toString())) {
                    createUrlFile(uri.toString(), null, uri.toString());
                } else if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                    sendTextMessage(uri.toString(), null, 0, null, null, null);
                } else if ("file".equals(uri.getScheme())) {
                    String sharedFilePath = uri.getPath();
                    if (!TextUtils.isEmpty(sharedFilePath)) {
                        filePaths.add(sharedFilePath);
                    }
                }
            }
            if (!filePaths.isEmpty()) {
                sendPathsToBinder(filePaths);
            } else {
                sendUrisToBinder(tempFileUris);
            }
            AppContext.getInstance().setOpenInUris(null);
        }
    }

    @Override
    public void postBotPostback(Feed comment, String reply, String note,
                                String postbackId, String formPostback) {
        showProgress();
        new BotPostbackTask(comment, reply, note, postbackId, formPostback, mView).execute();
    }

    @Override
    public void onHeartbeat() {
    }

    @Override
    public void onSync() {
    }

    @Override
    public void onReset() {
        refreshBinderView();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onSocialClicked(View view) {
        if (fileActions != null && BinderUtil.canConnectSocial(binder)) {
            fileActions.connectSocial(binder.getBinderId(), binder.getBinderType(), new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void res) {
                    if (mView != null) {
                        mView.onInviteResult(binder, true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mView != null) {
                        mView.onInviteResult(binder, false);
                        mView.onInviteError(errorCode, binder, false);
                    }
                }
            });
        }
    }

    /**
     * For binder type 0, an invite goes out by the relation's email unless the account is personal
     * or the relation or its email is missing, in which case the view offers invite options. Other types invite the
     * peer, and a missing peer is reported as a failure.
     */
    @Override
    public void onInviteClicked(View view) {
        if (fileActions == null || binder == null) {
            return;
        }
        if (binder.getBinderType() == 0) {
            if (!isPersonalBoard() && binderListener != null && !TextUtils.isEmpty(binderListener.getEmail())) {
                fileActions.inviteUser(CoreContext.getInstance().getMembershipManager().getRelation(binder), true, new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String email) {
                        if (mView != null) {
                            mView.onInviteResult(binder, true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (mView != null) {
                            mView.onInviteResult(binder, false);
                            mView.onInviteError(errorCode, binder, true);
                        }
                    }
                });
            } else {
                if (mView != null) {
                    mView.showInviteOptions(view);
                }
            }
        } else {
            BinderMember user = MembershipManager.getPeer(binder);
            if (user == null) {
                if (mView != null) {
                    mView.onInviteResult(binder, false);
                }
                return;
            }
            fileActions.inviteMember(user.getUserId(), user.getEmail(), user.getPhoneNumber(), binder.getBinderType(), new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void res) {
                    if (mView != null) {
                        mView.onInviteResult(binder, true);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (mView != null) {
                        mView.onInviteResult(binder, false);
                        mView.onInviteError(errorCode, binder, true);
                    }
                }
            });
        }
    }

    @Override
    public boolean canTakeAction() {
        if (chatController != null && chatController.getActionChecker() != null) {
            User target = resolveFeedTarget();
            if (target == null) {
                return false;
            }
            return chatController.getActionChecker().check(new ChatBinderRef(binder), target);
        } else {
            return false;
        }
    }

    /**
     * One-shot helper for shareFeedToBinder. It owns its own interactor, loads the target binder,
     * fetches the public link of the attachment at feedSequence once the binder is loaded or
     * connected, and cleans up when done.
     */
    private class PublicLinkFetcher {
        private final long feedSequence;
        private final Feed feed;
        private final RemoteApi feedStore;

        PublicLinkFetcher(Feed feed, long feedSequence) {
            this.feed = feed;
            this.feedSequence = feedSequence;

            this.feedStore = new BinderInteractor();
            // The connect and load-success callbacks both start the fetch.
            this.feedStore.setItemsListener(new RemoteApi.ItemsListener() {
                @Override
                public void onConnected() {
                    fetchPublicLink();
                }

                @Override
                public void onBinderLoadSuccess(boolean upToDate) {
                    fetchPublicLink();
                }
            });
        }

        private void fetchPublicLink() {
            // When no attachment exists at that sequence, the interactor is cleaned up without
            // telling the view.
            Attachment2 file = feedStore.getAttachment(feedSequence);
            if (file == null) {
                finish();
                return;
            }

            showProgress();
            feedStore.fetchPublicViewUrl(file, new Reporter() {
                @Override
                public void onUrlsReady(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (mView != null) {
                        mView.onShareLinkReady(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    hideProgress();
                    finish();
                }

                @Override
                public void onFailed(int code, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", code, message);
                    if (mView != null) {
                        mView.onShareLinkFailed(code, message);
                    }
                    hideProgress();
                    finish();
                }
            });
        }

        /**
         * Only starts the load; the listeners set in the constructor continue the work.
         */
        private void shareToBinder(UserBinder binder) {
            feedStore.loadBinder(binder, null);
        }

        private void finish() {
            feedStore.cleanup();
        }
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        if (this.visible != visible && visible) {
            markBinderRead(binder.getFirstUnreadTime() > 0);
        }
        this.visible = visible;
    }
}

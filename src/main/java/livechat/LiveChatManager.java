/*
 * Singleton that keeps the live chat channels (keyed by channel id) and one ChatItem per channel
 * id, and reports changed items to the client delegate's live chats listener. subscribe() lists
 * the channels through a ContactProviderImpl, attaches the ACD boards already loaded as each
 * channel's main board, builds the items, and starts a main-thread poll of the office-hour status
 * every five seconds. Channel callbacks (onItemsAdded, onItemsRemoved, onItemsUpdated) and board
 * callbacks (onCreated, onUpdated) keep the maps current between polls. Each notification carries
 * only the items whose name or status changed and is skipped when none did; cleanup() closes the
 * channel subscription, detaches the board listener, stops the poll and clears both maps.
 */
package livechat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.util.Log;

import app.model.Contact;
import app.model.UserBinder;

import app.config.AppServices;
import app.config.FeatureFlags;

import app.meet.ContactProviderImpl;
import app.meet.ItemService;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import core.AcdBoardManager;
import app.core.AppContext;
import app.data.CollectionChangeListener;

import callback.ValueListener;

import sdk.ChatItem;
import sdk.LiveChatStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage Online Chat relative work.
 */
public class LiveChatManager implements CollectionChangeListener<UserBinder>, ItemService.ItemListener {

    private static final String TAG = "LiveChatManager";

    /**
     * Message code of the recurring office-hour poll in statusHandler.
     */
    private static final int WHAT_ACD_STATUS = 100;

    /**
     * Poll period in milliseconds: 5000 ms, one poll every five seconds.
     */
    private static final long ACD_STATUS_INTERVAL = 5000L;

    // Map(ACD Channel ID, ACD Channel), contains all channels.
    private Map<String, Contact> channels = new HashMap<>();

    // Map(ACD Channel ID, ChatItem).
    private Map<String, ChatItem> liveChats = new HashMap<>();
    private ItemService channelSubscription;
    private AcdBoardManager acdBoard;
    private boolean subscribed;
    /**
     * Bound to the main looper, so handleMessage and each rescheduled poll run on the main thread.
     */
    private Handler statusHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_ACD_STATUS:
                    // The listener is read on every tick; with none set, the office-hour status is
                    // not read, but the poll is still rescheduled below.
                    final ValueListener<List<ChatItem>> listener = AppServices.getClientDelegate().getLiveChatsListener();
                    if (listener != null) {
                        Log.v(TAG, "handleMessage: read office hour status");
                        AppContext.getInstance().getOrgManager().readOfficeHourStatus(new ResultCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                                // Inside this block liveChats is the local list of changed items;
                                // the field is reached as LiveChatManager.this.liveChats.
                                if (liveChats != null) {
                                    List<ChatItem> liveChats = new ArrayList<>();
                                    for (Contact channel : channels.values()) {
                                        UserBinder board = channel.getMainBoard();
                                        // Channels whose board has an excluded routing status are
                                        // left out of the update.
                                        if (board != null && FeatureFlags.isRoutingStatusExcluded((int) board.getRoutingStatus())) {
                                            continue;
                                        }
                                        ChatItem liveChat = LiveChatManager.this.liveChats.get(channel.getId());
                                        // An office-hour result of 60 is applied to every channel;
                                        // otherwise the board's routing status is used, or 0
                                        // without a board. Example: result 5 with a board at
                                        // routing status 3 gives status 3.
                                        int status = result == 60 ?
                                                result : (board != null ? (int) board.getRoutingStatus() : 0);
                                        LiveChatStatus chatStatus = toLiveChatStatus(status);
                                        // Only channels that already have an item and whose status
                                        // differs are updated and reported; channels without an
                                        // item are skipped.
                                        if (liveChat != null && liveChat.getStatus() != chatStatus) {
                                            ((LiveChatImpl) liveChat).setStatus(chatStatus);
                                            liveChats.add(liveChat);
                                        }
                                    }
                                    if (liveChats.isEmpty()) {
                                        return;
                                    }
                                    Log.d(TAG, "Notify callbacks due to office hours changed: liveChats={}", liveChats);
                                    listener.onValue(liveChats);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errMsg) {
                                // no op
                            }
                        });

                    }
                    // Re-posting at the end keeps the poll running every five seconds until
                    // cleanup() removes pending messages.
                    super.sendEmptyMessageDelayed(WHAT_ACD_STATUS, ACD_STATUS_INTERVAL);
                    break;
                default:
                    break;
            }
        }
    };

    private LiveChatManager() {
    }

    public static LiveChatManager getInstance() {
        return LiveChatManagerHolder.INSTANCE;
    }

    @Override
    public void onDeleted(Collection<UserBinder> boards) {

    }

    /**
     * Linear scan that matches the channel's board id, not the map key, so a board is found by its
     * board id.
     */
    private Contact findChannelById(String channelId) {
        if (channels != null) {
            for (Contact channel : channels.values()) {
                if (TextUtils.equals(channel.getBoardId(), channelId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Picks the enum constant whose getValue() equals routingStatus; any value with no matching
     * constant yields MEPLiveChatClosed.
     */
    private static LiveChatStatus toLiveChatStatus(int routingStatus) {
        Log.v(TAG, "toLiveChatStatus: routingStatus={}", routingStatus);
        LiveChatStatus[] statuses = LiveChatStatus.values();
        for (LiveChatStatus liveChatStatus : statuses) {
            if (liveChatStatus.getValue() == routingStatus) {
                return liveChatStatus;
            }
        }

        return LiveChatStatus.MEPLiveChatClosed;
    }

    @Override
    public void onUpdated(Collection<UserBinder> boards) {
        Log.d(TAG, "onUpdated: ");
        // Nothing is updated when no listener is set, so board changes made then do not reach the
        // cached items.
        final ValueListener<List<ChatItem>> listener = AppServices.getClientDelegate().getLiveChatsListener();
        if (listener != null) {
            List<ChatItem> liveChats = new ArrayList<>(3);
            if (boards != null) {
                for (UserBinder board : boards) {
                    Contact channel = findChannelById(board.getBoardId());
                    if (channel == null) {
                        continue;
                    }
                    ChatItem liveChat = this.liveChats.get(channel.getId());
                    boolean changed = false;
                    // A channel seen here for the first time gets a new item named after the
                    // channel, with its status taken from this board.
                    if (liveChat == null) {
                        liveChat = new LiveChatImpl();
                        ((LiveChatImpl) liveChat).setName(channel.getName());
                        ((LiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) board.getRoutingStatus()));
                        this.liveChats.put(channel.getId(), liveChat);
                        changed = true;
                    } else {
                        // The status is replaced when it is null, or when it is not 60 and differs
                        // from the board's routing status; an item at 60 is changed only by the
                        // office-hour poll.
                        if (liveChat.getStatus() == null ||
                                liveChat.getStatus().getValue() != 60 &&
                                        liveChat.getStatus().getValue() != (int) board.getRoutingStatus()) {
                            ((LiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) board.getRoutingStatus()));
                            changed = true;
                        }
                    }
                    if (changed) {
                        Log.d(TAG, "onUpdated: status changed");
                        liveChats.add(liveChat);
                    }
                }
            }

            if (liveChats.isEmpty()) {
                return;
            }
            Log.d(TAG, "Notify callbacks due to routing status changed, liveChats={}", liveChats);
            listener.onValue(liveChats);
        }
    }

    @Override
    public void onCreated(Collection<UserBinder> boards) {
        Log.d(TAG, "onCreated: ");
        if (boards != null) {
            for (UserBinder board : boards) {
                Contact channel = findChannelById(board.getBoardId());
                if (channel != null) {
                    channel.setMainBoard(board);
                }
            }
        }
    }

    @Override
    public void onItemsRemoved(List<Contact> removedList) {
        Log.d(TAG, "onACDChannelDeleted: ");
        if (removedList != null) {
            for (Contact channel : removedList) {
                channels.remove(channel.getId());
            }
        }
    }

    @Override
    public void onItemsAdded(List<Contact> addedList) {
        Log.d(TAG, "onACDChannelCreated: ");
        if (addedList != null) {
            for (Contact channel : addedList) {
                channels.put(channel.getId(), channel);
            }
        }
    }

    @Override
    public void onItemsUpdated(List<Contact> updatedList) {
        Log.d(TAG, "onACDChannelUpdated: ");
        final ValueListener<List<ChatItem>> listener = AppServices.getClientDelegate().getLiveChatsListener();
        if (listener != null) {
            List<ChatItem> liveChats = new ArrayList<>(3);
            if (updatedList != null) {
                for (Contact channel : updatedList) {
                    // A new item gets only the channel name, so its status stays at the closed
                    // default until a board update or a poll sets it.
                    ChatItem liveChat = this.liveChats.get(channel.getId());
                    boolean changed = false;
                    if (liveChat == null) {
                        liveChat = new LiveChatImpl();
                        ((LiveChatImpl) liveChat).setName(channel.getName());
                        this.liveChats.put(channel.getId(), liveChat);
                        changed = true;
                    } else {
                        // An existing item is reported only when its name actually changed.
                        if (!TextUtils.equals(liveChat.getName(), channel.getName())) {
                            ((LiveChatImpl) liveChat).setName(channel.getName());
                            changed = true;
                        }
                    }
                    if (changed) {
                        Log.d(TAG, "onACDChannelUpdated: name changed");
                        liveChats.add(liveChat);
                    }
                }
            }

            if (liveChats.isEmpty()) {
                return;
            }
            Log.d(TAG, "Notify callbacks due to name changed, liveChats={}", liveChats);
            listener.onValue(liveChats);
        }
    }

    /**
     * Safe to call without a prior subscribe; it also clears subscribed so that the next
     * subscribe() starts again from scratch.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup: ");
        if (channelSubscription != null) {
            channelSubscription.close();
            channelSubscription = null;
        }
        if (acdBoard != null) {
            acdBoard.removeListener(this);
            acdBoard = null;
        }
        statusHandler.removeCallbacksAndMessages(null);
        channels.clear();
        liveChats.clear();
        subscribed = false;
    }

    /**
     * Repeat calls are ignored while subscribed; the error callback below resets the flag so a
     * later call can retry.
     */
    public void subscribe() {
        if (subscribed) {
            Log.w(TAG, "subscribe: already subscribed!");
            return;
        }
        Log.d(TAG, "subscribe: ");
        subscribed = true;
        channels.clear();
        liveChats.clear();
        // The provider is created once and reused by later subscribe calls until cleanup() drops
        // it.
        if (channelSubscription == null) {
            channelSubscription = new ContactProviderImpl();
            ContactProviderImpl provider = (ContactProviderImpl) channelSubscription;
            provider.init(SessionManager.getInstance().getUserId(), this);
        }
        // The listing is asynchronous, and the poll below is scheduled without waiting for it.
        channelSubscription.listEntries(new ResultCallback<List<Contact>>() {
            @Override
            public void onSuccess(List<Contact> result) {
                if (result == null) {
                    return;
                }
                // cache the channels
                for (Contact channel : result) {
                    channels.put(channel.getId(), channel);
                }

                if (acdBoard == null) {
                    acdBoard = AppContext.getInstance().getAcdBoardManager();
                }
                // The board listener is attached only after a successful listing, so board
                // callbacks find cached channels.
                acdBoard.addListener(LiveChatManager.this);
                Log.d(TAG, "subscribe: associated ACD board with channel");

                // attach the boards that are already loaded to their channels
                List<UserBinder> boards = acdBoard.getBoards();
                if (boards != null) {
                    for (UserBinder board : boards) {
                        Contact channel = findChannelById(board.getBoardId());
                        if (channel != null) {
                            channel.setMainBoard(board);
                        }
                    }
                }

                // Rebuilds an item for every cached channel, with its status taken from the main
                // board or closed when there is none; the listener is not notified here.
                for (Contact channel : channels.values()) {
                    ChatItem liveChat = new LiveChatImpl();
                    ((LiveChatImpl) liveChat).setName(channel.getName());
                    UserBinder memberBinder = channel.getMainBoard();
                    if (memberBinder != null) {
                        ((LiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) memberBinder.getRoutingStatus()));
                    } else {
                        ((LiveChatImpl) liveChat).setStatus(LiveChatStatus.MEPLiveChatClosed);
                    }
                    liveChats.put(channel.getId(), liveChat);
                }
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                // allow a later subscribe call to list the channels again
                subscribed = false;
            }
        });
        // Removing any pending poll first keeps a single poll message queued.
        statusHandler.removeMessages(WHAT_ACD_STATUS);
        statusHandler.sendEmptyMessageDelayed(WHAT_ACD_STATUS, ACD_STATUS_INTERVAL);
    }

    private static class LiveChatManagerHolder {
        /**
         * Holder class: the instance is created on first call to getInstance(), and Java class
         * initialization makes that creation thread-safe.
         */
        public static final LiveChatManager INSTANCE = new LiveChatManager();
    }
}

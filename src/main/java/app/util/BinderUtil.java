/*
 * Static helpers for UserBinder objects and the Room boards they reach through getBoard(): titles,
 * peer lookup, meet timing, join and restart rules, restriction checks, upload limits and three
 * server requests. Most checks combine the passed object with the singletons AppContext (config,
 * session settings, relation directory) and SessionManager (current user), so the same binder can
 * give different answers for different signed-in users. Many methods come in Room and UserBinder
 * pairs that apply one rule, the binder side going through getBoard() or getBoardInfo(). Titles
 * flow from getChannelTitle or getBinderTitle into buildTitle or buildMemberNames, both ordered by
 * MEMBER_COMPARATOR, and the meet rules build on isExpired. The request methods send through
 * ClientFactory's ApiClient and report to a ResultCallback, and the class keeps no mutable state
 * of its own.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import app.pdfform.MeetItem;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.chat.ChatBinderRef;
import app.chat.ChatConfig;
import app.core.ClientFactory;
import app.config.LimitSettings;
import app.contacts.ContactItem;
import app.core.AppContext;
import app.core.ChannelManager;
import app.core.ClientChannels;
import app.core.RelationDirectory;
import app.user.BinderMapper;
import app.data.DataManager;
import app.config.FeatureFlags;
import app.meet.BinderLoader;
import app.meet.RelationInteractorImpl;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserBinderInteractorImpl;
import app.model.Binder;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.ChatBoard;
import app.model.Document2;
import app.model.Item;
import app.model.Room;
import app.model.RoutingChannel;
import app.model.Task;
import app.model.Transaction;
import app.model.User;
import app.model.UserBinder;
import app.model.UserContact;
import app.model.UserRelation;
import app.model.Workflow;
import app.api.ApiClient;
import app.config.AppServices;
import app.config.StringRes;
import app.sdk.ThirdPartyChatCallback;
import app.ui.ResourceUtil;
import config.AnnotationConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import livechat.ChatDescriptor;
import livechat.ClientDelegate;

public class BinderUtil {
    private static final String TAG = "BinderUtil";

    /**
     * Puts primary members first, then orders by join time, earliest first. Example: a primary P
     * joined at 500, A at 100 and B at 300 sort as P, A, B.
     */
    private static final Comparator<BinderMember> MEMBER_COMPARATOR = new Comparator<BinderMember>() {
        @Override
        public int compare(BinderMember lhs, BinderMember rhs) {
            if (lhs.isPrimary() && !rhs.isPrimary()) {
                return -1;
            }

            if (!lhs.isPrimary() && rhs.isPrimary()) {
                return 1;
            }

            return Long.compare(lhs.getJoinTime(), rhs.getJoinTime());
        }
    };

    /**
     * True when some member has the same user id as user; a null or empty list or a null user
     * gives false. Each member's getUserId() is dereferenced, so members need non-null ids.
     */
    public static boolean hasParticipant(List<BinderMember> members, User user) {
        if (members != null && members.size() > 0 && user != null) {
            for (BinderMember selectedUser : members) {
                if (selectedUser.getUserId().equals(user.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** isFeatureEnabled() for a conversation context; no conversation, no feature. */
    public static boolean isFeatureEnabled(Room room) {
        return room != null && isFeatureEnabled();
    }

    /**
     * All four must hold: the config's enabled flag (true when there is no config), a service type
     * that is empty or "SERVICE_DEFAULT", the session's support setting, and a standard current
     * user. Any non-empty service type other than "SERVICE_DEFAULT" turns the result off.
     */
    public static boolean isFeatureEnabled() {
        boolean enabled;
        if (AppContext.getInstance().getConfig() == null) {
            enabled = true;
        } else {
            enabled = AppContext.getInstance().getConfig().isEnabled();
        }
        String serviceType = AppContext.getInstance().getSession().getSettings().getServiceType();
        boolean defaultService =
                !TextUtils.isEmpty(serviceType) && !TextUtils.equals(serviceType, "SERVICE_DEFAULT") ? false : true;

        boolean supportEnabled = AppContext.getInstance().getSession().getSettings().isSupportEnabled();

        return enabled && defaultService && supportEnabled && SessionManager.getInstance().getCurrentUser().isStandardUser();
    }

    /**
     * Opens the one-to-one conversation with the binder's other member through
     * RelationInteractorImpl. It stops silently at the first missing piece: a local binder, one
     * canOpenBinder rejects, no other member, or no relation for that member in the relation
     * directory.
     */
    public static void openDirectBinder(UserBinder binder) {
        if (binder.isLocal()) {
            return;
        }

        if (!canOpenBinder(binder)) {
            return;
        }

        User peer = getOtherBinderMember(binder);
        if (peer == null) {
            return;
        }

        UserRelation relation = AppContext.getInstance().getRelationDirectory().getRelation(peer.getUserId());
        if (relation == null) {
            return;
        }

        // init hands the interactor the shared API client before openConversation is called on it.
        RelationInteractorImpl interactor = new RelationInteractorImpl();
        interactor.init(ClientFactory.getApiClient(), null);
        interactor.openConversation(relation, false, null);
    }

    /**
     * Only conversations qualify, and then only for a service-account user or the binder's owner.
     */
    public static boolean canOpenBinder(UserBinder binder) {
        if (!binder.isConversation()) {
            return false;
        }

        if (SessionManager.getInstance().getCurrentUser().isServiceAccount()) {
            return true;
        }

        if (binder.isOwner()) {
            return true;
        }

        return false;
    }

    /**
     * Sends DOWNLOAD_RESOURCE with a fresh request id and passes the result's properties.resource
     * string to onSuccess; a failed status goes to onError with the server's code and message. An
     * empty binder id only logs, and the callback is never called.
     */
    public static void downloadResource(String binderId, String sequence, final ResultCallback<String> callback) {
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "downloadBinderResource: invalid binder id");
            return;
        }

        ApiRequest request = new ApiRequest("DOWNLOAD_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);
        // A sequence that is not a parseable integer, such as "12a" or null, is only logged; the
        // request still goes out without a sequence parameter.
        try {
            request.addParam("sequence", Integer.valueOf(sequence));
        } catch (Exception ex) {
            Log.e(TAG, "sequence is non digital");
        }

        Log.d(TAG, "downloadBinderResource: req={}", request);

        ApiClient client = ClientFactory.getApiClient();
        client.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                Log.d(TAG, "downloadBinderResource: response={}", resp);
                // On success without a result or without a properties object, neither callback
                // method runs.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (resp.getResult() != null && resp.getResult().getJsonObject("properties") != null) {
                        if (callback != null) {
                            callback.onSuccess(resp.getResult().getJsonObject("properties").getString("resource"));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Each member is checked with the first test both sides can take: email if both have one, else
     * name (the contact's name against the member's user id, or the linked contact's user id for
     * contact members), else ids. A failed earlier test is not followed by a later one, so two
     * different non-empty emails rule out the pair even when the names match.
     */
    public static boolean hasMatchingMember(List<BinderMember> members, ContactItem item) {
        if(item == null){
            return false;
        }
        // members must be non-null; isMemberListComplete checks both lists before calling in.
        int memberCount = members.size();

        String contactEmail = item.getEmail();
        String contactName = item.getName();
        String contactId = null;
        // Only a contact wrapping an Item has an id to compare; otherwise contactId stays null and
        // the id test never matches.
        if(item.getItem() instanceof Item) {
            contactId = item.getItem().getId();
        }

        for (int i = 0; i < memberCount; i++) {
            BinderMember member = members.get(i);
            if(member != null) {
                String memberEmail = member.getEmail();
                String memberName = member.getUserId();
                if (member.isContactMember()) {
                    memberName = member.getContact().getUserId();
                }
                String memberId = member.getId();
                if(!TextUtils.isEmpty(contactEmail) && !TextUtils.isEmpty(memberEmail)){
                    if(TextUtils.equals(contactEmail, memberEmail)){
                        return true;
                    }
                } else if(!TextUtils.isEmpty(contactName) && !TextUtils.isEmpty(memberName)){
                    if(TextUtils.equals(contactName, memberName)){
                        return true;
                    }
                } else if(!TextUtils.isEmpty(contactId) && !TextUtils.isEmpty(memberId)){
                    if(TextUtils.equals(contactId, memberId)){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Mirror of hasMatchingMember with the member fixed and the contacts scanned, using the same
     * email, name, id order of tests, and the same rule that only the first applicable test
     * counts.
     */
    public static boolean hasMatchingContact(List<ContactItem> items, BinderMember member) {
        if(member == null){
            return false;
        }
        int contactCount = items.size();

        String memberEmail = member.getEmail();
        String memberName = member.getUserId();
        if (member.isContactMember()) {
            memberName = member.getContact().getUserId();
        }
        String memberId = member.getId();

        for (int i = 0; i < contactCount; i++) {
            ContactItem item = items.get(i);
            if(item != null) {
                String contactEmail = item.getEmail();
                String contactName = item.getName();
                String contactId = null;
                if(item.getItem() instanceof Item) {
                    contactId = item.getItem().getId();
                }
                if (!TextUtils.isEmpty(memberEmail) && !TextUtils.isEmpty(contactEmail)) {
                    if(TextUtils.equals(memberEmail, contactEmail)){
                        return true;
                    }
                } else if(!TextUtils.isEmpty(memberName) && !TextUtils.isEmpty(contactName)){
                    if(TextUtils.equals(memberName, contactName)){
                        return true;
                    }
                } else if(!TextUtils.isEmpty(memberId) && !TextUtils.isEmpty(contactId)){
                    if(TextUtils.equals(memberId, contactId)){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Grace period after a meet's scheduled end: 8 × 3,600,000 = 28,800,000 ms.
     */
    public static final Long EIGHT_HOURS_MILLIS = 8 * 3600000l;

    /**
     * An ended meet is expired; otherwise it is not expired while running or within eight hours of
     * its scheduled end. Example: not started, scheduled end 10:00, checked at 17:59 gives not
     * expired, at 18:01 expired. A meet that hasn't started and has scheduled end 0 is expired,
     * since 0 plus eight hours is long past.
     */
    public static boolean isExpired(UserBinder binder) {
        return binder.isMeetEnded()
                ? true
                : (binder.isMeetStarted() || binder.getScheduledEndTime() + EIGHT_HOURS_MILLIS >= System.currentTimeMillis())
                ? false
                : true;
    }

    /**
     * Returns the first service-account member that is neither me nor removed, searching current
     * users before the filtered deleted ones; null when neither list has one.
     */
    public static BinderMember findActiveMember(Room room) {
        for (BinderMember member : room.getAllUsers()) {
            if (member.isMyself() || member.isRemoved() || !member.isServiceAccount()) {
                continue;
            }
            return member;
        }

        for (BinderMember member2 : room.getFilteredDeletedUsers()) {
            if (member2.isMyself() || member2.isRemoved() || !member2.isServiceAccount()) {
                continue;
            }
            return member2;
        }
        return null;
    }

    public static BinderMember findActiveMemberOfBinder(UserBinder binder) {
        return findActiveMember(binder.getBoard());
    }

    /**
     * True only when the room is none of the listed kinds: routed, conversation, inbox, relation,
     * service request, subscription, transaction, workflow or group.
     */
    public static boolean isPlainChannel(Room room) {
        return !room.isAcd()
                && !room.isConversation()
                && !room.isInbox()
                && !room.isRelation()
                && !room.isSr()
                && !room.isSubscription()
                && !room.isTransaction()
                && !room.isWorkflow()
                && !room.isGroupType();
    }

    public static BinderMember getOtherChannelMember(Room conv) {
        BinderMember board = conv.getOwner();
        return board.isMyself() ? getPeerMember(conv) : board;
    }

    /** The other member of a channel, or null. */
    public static BinderMember getPeer(UserBinder binder) {
        return ChannelManager.findPeerMember(binder);
    }

    /**
     * Same choice as getOtherChannelMember, with the binder's board info as owner and the peer
     * taken from its board.
     */
    public static BinderMember getOtherBinderMember(UserBinder binder) {
        BinderMember owner = binder.getBoardInfo();
        return owner.isMyself() ? getPeerMemberOfBinder(binder) : owner;
    }

    /**
     * The same instance, or equal id and equal ref id; either side null gives false. obj1's id and
     * ref id are dereferenced, so they must be non-null.
     */
    public static boolean isSameBinderId(UserBinder obj1, UserBinder obj2) {
        if (obj2 == null || obj1 == null) {
            return false;
        }
        if (obj1 == obj2) {
            return true;
        }

        return obj1.getId().equals(obj2.getId()) && obj1.getRefId().equals(obj2.getRefId());
    }

    /**
     * Standard users get ChannelManager's peer directly. Other users take, for an inactive room,
     * the member-history entry last updated before the inactive time, and otherwise, or when none
     * is found, the room owner. The result is replaced by the relation directory's entry with the
     * same user id when there is one, so callers may get a UserRelation rather than a
     * BinderMember.
     */
    public static User getChannelPeerMember(Room room) {
        BinderMember peerMember;
        if (SessionManager.getInstance().getCurrentUser().isStandardUser()) {
            peerMember = ChannelManager.findPeerMember(room);
        } else {
            if (room.isInactive()) {
                peerMember = findLatestMemberBefore(room.getInactiveTime(), room.getMemberHistory());
            } else {
                peerMember = null;
            }
            if (peerMember == null) {
                peerMember = room.getOwner();
            }
        }

        if (peerMember == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", room.getRefId());
            return null;
        }

        UserRelation relation = AppContext.getInstance().getRelationDirectory().getRelation(peerMember.getUserId());
        return relation != null ? relation : peerMember;
    }

    /**
     * Compares board ids; an empty board id on either side gives false unless both arguments are
     * the same instance.
     */
    public static boolean isSameBinder(UserBinder obj1, UserBinder obj2) {
        if (obj2 == null || obj1 == null) {
            return false;
        }
        if (obj1 == obj2) {
            return true;
        }

        if (TextUtils.isEmpty(obj1.getBoardId()) || TextUtils.isEmpty(obj2.getBoardId())) {
            return false;
        }
        return obj1.getBoardId().equals(obj2.getBoardId());
    }

    public static BinderMember getPeerMember(Room room) {
        return ChannelManager.getPeerMember(room);
    }

    public static BinderMember getPeerMemberOfBinder(UserBinder binder) {
        return ChannelManager.getPeerMember(binder.getBoard());
    }

    /**
     * Binder counterpart of getChannelPeerMember, reading member history from the binder's board
     * and falling back to its board info.
     */
    public static User getBinderPeerMember(UserBinder binder) {
        BinderMember peerMember;
        if(SessionManager.getInstance().getCurrentUser().isStandardUser()) {
            peerMember = ChannelManager.findPeerMember(binder);
        } else {
            if (binder.isInactive()) {
                peerMember = findLatestMemberBefore(binder.getInactiveTime(), binder.getBoard().getMemberHistory());
            } else {
                peerMember = null;
            }
            if (peerMember == null) {
                peerMember = binder.getBoardInfo();
            }
        }

        if (peerMember == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", binder.getRefId());
            return null;
        }

        UserRelation relation = AppContext.getInstance().getRelationDirectory().getRelation(peerMember.getUserId());
        return relation != null ? relation : peerMember;
    }

    /**
     * Groups characters by length alone: 8 or 9 split 3-3-rest ("12345678" becomes "123 456 78"),
     * 10 split 3-4-rest ("1234567890" becomes "123 4567 890"). Other lengths come back unchanged,
     * and empty or null gives "".
     */
    public static String formatPhoneNumber(String number) {
        if(TextUtils.isEmpty(number)){
            return "";
        }
        if(number.length() == 8){
            return String.format("%s %s %s",
                    number.substring(0, 3),
                    number.substring(3,6),
                    number.substring(6));
        } else if(number.length() == 9){
            return String.format("%s %s %s",
                    number.substring(0, 3),
                    number.substring(3,6),
                    number.substring(6));
        } else if(number.length() == 10){
            return String.format("%s %s %s",
                    number.substring(0, 3),
                    number.substring(3,7),
                    number.substring(7));
        } else {
            return number;
        }
    }

    /**
     * A null callback drops the response; on success the result must be present, because
     * view_token is read from it directly.
     */
    private static void handleViewTokenResponse(ResultCallback<String> callback, ApiResponse resp, String requestId) {
        if (callback == null)
            return;
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            callback.onSuccess(resp.getResult().getString("view_token"));
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }
    }

    /**
     * Sends CREATE_BOARD_VIEW_TOKEN for binderId with a fresh request id; the token or error
     * reaches callback through handleViewTokenResponse. binderId is not checked here.
     */
    public static void generateViewToken(String binderId, ResultCallback<String> callback) {
        ApiRequest request = new ApiRequest("CREATE_BOARD_VIEW_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);

        Log.i(TAG, "generateViewToken: req={}", request);
        ApiClient client = ClientFactory.getApiClient();

        client.sendRequest(request, (resp, id) -> handleViewTokenResponse(callback, resp, id));
    }

    /**
     * A successful call carries no data, so onSuccess gets null; a null callback ignores both
     * outcomes.
     */
    private static void handleUseCountResponse(ResultCallback<Void> callback, ApiResponse resp, String requestId) {
        Log.d(TAG, "increaseUseCount: response={}", resp);
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Returns 20 for a pending client, 0 for an active one and 10 otherwise; -1 if unknown.
     */
    public static int getChannelStatus(Room room) {
        if (hasChannelType(room)) {
            if (AppContext.getInstance().getChannelRelations().getRoomRelation(room) == null) {
                return -1;
            }
            BinderMember clientMember = ClientChannels.getClientMember(room);
            if (clientMember == null) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", room.getRefId());
                return -1;
            }
            if (clientMember.isPending()) {
                return 20;
            }
            if (clientMember.getStatus() == 0) {
                return 0;
            }
            return 10;
        }
        UserRelation relation = AppContext.getInstance().getChannelRelations().getRoomRelation(room);
        if (relation != null) {
            int relationStatus = relation.getRelationStatus();
            if (relationStatus == 200) {
                return 0;
            }
            if (relationStatus == 100) {
                return 10;
            }
        }
        Log.w(TAG, "Get channel[id={}] status failed, relation={}", room.getRefId(), relation);
        return -1;
    }

    /**
     * Looks the user up by user id in the relation directory, then in its contacts, so
     * deactivation checks see the directory's record; the user itself comes back when neither has
     * it.
     */
    private static User resolveUser(User user) {
        RelationDirectory directory = AppContext.getInstance().getRelationDirectory();
        UserRelation relation = directory.getRelation(user.getUserId());
        if (relation != null) {
            return relation;
        }
        UserContact contact = directory.getContact(user.getUserId());
        if (contact != null) {
            return contact;
        }
        return user;
    }

    /**
     * Binder version of getChannelStatus with the same codes, using the binder's relation and its
     * client member.
     */
    public static int getBinderChannelStatus(UserBinder binder) {
        if (hasBinderType(binder)) {
            if (AppContext.getInstance().getChannelRelations().getBinderRelation(binder) == null) {
                return -1;
            }
            BinderMember clientMember = ClientChannels.getClientMember(binder);
            if (clientMember == null) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", binder.getBoardId());
                return -1;
            }
            if (clientMember.isPending()) {
                return 20;
            }
            if (clientMember.getStatus() == 0) {
                return 0;
            }
            return 10;
        }
        UserRelation relation = AppContext.getInstance().getChannelRelations().getBinderRelation(binder);
        if (relation != null) {
            int relationStatus = relation.getRelationStatus();
            if (relationStatus == 200) {
                return 0;
            }
            if (relationStatus == 100) {
                return 10;
            }
        }
        Log.w(TAG, "Get channel[id={}] status failed, relation={}", binder.getBoardId(), relation);
        return -1;
    }

    /**
     * True unless my membership is primary or admin; a null room or a room without my member
     * counts as regular.
     */
    public static boolean isRegularMember(Room room) {
        boolean primary;
        boolean admin;
        if (room != null) {
            BinderMember myMember = room.getMyMember();
            primary = myMember != null && myMember.isPrimary();
            admin = myMember != null && myMember.isAdmin();
        } else {
            admin = false;
            primary = false;
        }
        return !primary && !admin;
    }

    /**
     * 0 unless the room is a client or multi-party channel with a client member, in which case
     * that member's last access time.
     */
    public static long getClientLastAccessTime(Room room) {
        if (ClientChannels.isClientChannel(room) || isMultiPartyChannel(room)) {
            BinderMember clientMember = ClientChannels.getClientMember(room);
            if (clientMember != null) {
                return clientMember.getLastAccessTime();
            }
        }
        return 0L;
    }

    // -1 means no limit on either side
    public static long getUploadLimit(LimitSettings settings) {
        // The smaller of the config limit and the settings limit, where -1 on one side defers to
        // the other: 100 and 50 give 50, -1 and 50 give 50, 100 and -1 give 100, -1 and -1 give
        // -1. Null settings leave the config limit.
        long limit = AppContext.getInstance().getConfig().getUploadLimit();
        if (settings != null) {
            long settingsLimit = settings.getUploadLimit();
            if (limit == -1L) {
                return settingsLimit;
            }
            if (settingsLimit == -1L) {
                return limit;
            }
            limit = Math.min(limit, settingsLimit);
        }
        return limit;
    }

    /**
     * Like getUploadLimit with the settings' meet upload limit, but 0 whenever FeatureFlags has
     * meet upload off, checked before any limit is read.
     */
    public static long getMeetUploadLimit(LimitSettings settings) {
        if (!FeatureFlags.isMeetUploadEnabled()) {
            return 0L;
        }
        long limit = AppContext.getInstance().getConfig().getUploadLimit();
        if (settings != null) {
            long settingsLimit = settings.getMeetUploadLimit();
            if (limit == -1L) {
                return settingsLimit;
            }
            if (settingsLimit == -1L) {
                return limit;
            }
            limit = Math.min(limit, settingsLimit);
        }
        return limit;
    }

    /**
     * Lists of any size but one are sorted in place with MEMBER_COMPARATOR, so the caller's list
     * order changes; then at most three non-removed members that are contact members or not me are
     * joined with ", ". Example: primary A, me, B, C, D give "A, B, C". A single member yields a
     * name only if it is me, and an empty result falls back to the unnamed-chat string.
     */
    private static String buildMemberNames(List<BinderMember> members) {
        int size = members.size();
        String names = "";
        if (size != 1) {
            Collections.sort(members, MEMBER_COMPARATOR);
            int count = 0;
            for (BinderMember member : members) {
                if (member != null && !member.isRemoved()) {
                    String name = UserNameUtil.getShortName(member);
                    if (member.isContactMember() || !member.isMyself()) {
                        if (TextUtils.isEmpty(names)) {
                            names = String.format("%s", name);
                        } else {
                            names = String.format("%s, %s", names, name);
                        }
                        count++;
                    }
                    if (count >= 3) {
                        break;
                    }
                }
            }
        } else {
            BinderMember member = members.get(0);
            if (member != null && member.isMyself()) {
                names = UserNameUtil.getShortName(member);
            }
        }
        return TextUtils.isEmpty(names) ? ResourceUtil.getString(StringRes.unnamedChat) : names;
    }

    /**
     * Not expired: with no scheduled start, the actual start plus one hour (3,600,000 ms), else
     * the scheduled end. Expired: the actual end, or the scheduled end when that is 0. A remaining
     * 0 becomes start plus one hour. Example: expired, end 0, scheduled end 0, start 1,000 gives
     * 3,601,000.
     */
    public static long getDisplayEndTime(UserBinder binder) {
        long time;
        if (isNotExpired(binder)) {
            if (hasNoStartTime(binder)) {
                time = binder.getMeetStartTime() + 3600000L;
            } else {
                time = binder.getScheduledEndTime();
            }
        } else {
            time = binder.getEndTime();
            if (time == 0L) {
                time = binder.getScheduledEndTime();
            }
        }
        return time == 0L ? binder.getMeetStartTime() + 3600000L : time;
    }

    /**
     * Same branches as getDisplayEndTime for the start, but without the final fallback, so it can
     * return 0 when the actual and scheduled starts are both 0.
     */
    public static long getDisplayStartTime(UserBinder binder) {
        long time;
        if (isNotExpired(binder)) {
            if (hasNoStartTime(binder)) {
                time = binder.getMeetStartTime();
            } else {
                time = binder.getScheduledStartTime();
            }
        } else {
            time = binder.getMeetStartTime();
            if (time == 0L) {
                time = binder.getScheduledStartTime();
            }
        }
        return time;
    }

    /**
     * The stored name is kept unless it is empty, or the room is a conversation with a default
     * name or at most two members; then member names are used. board.getRoom() is used on every
     * path past the null check, so it must be non-null.
     */
    public static String getChatTitle(ChatBoard board) {
        if (board == null) {
            return "";
        }
        String name = board.getName();
        boolean defaultName = "Conversation".equalsIgnoreCase(name) || "Chat".equalsIgnoreCase(name)
                || "New Chat".equalsIgnoreCase(name);
        Room room = board.getRoom();
        return TextUtils.isEmpty(name) || room.isConversation() && (defaultName || room.getMemberCount() <= 2)
                ? buildMemberNames(room.getAllUsers()) : name;
    }

    /** A conversation's title, or another item's name; "" when there is none. */
    public static String getDisplayTitle(Item item) {
        String title = item instanceof Room ? getChannelTitle((Room) item) : item != null ? item.getString("name") : null;
        return title == null ? "" : title;
    }

    public static String getDisplayTitle(UserBinder binder) {
        return binder == null ? "" : getDisplayTitle(binder.getBoard());
    }

    public static String getChannelDisplayTitle(Room room) {
        return getChannelTitle(room);
    }

    /**
     * The first rule that applies wins: a routed room takes its routing channel's name; an inbox
     * gives non-standard users the session's inbox title and standard users the active service
     * member's full name with a support suffix; client channels and channel rooms are titled by
     * buildTitle around the peer; other rooms use the stored name or member names as in
     * getChatTitle. Only titles that reach the end get a label for social types 10, 20 or 30.
     */
    public static String getChannelTitle(Room room) {
        Context context = ResourceUtil.getContext();
        String title = "";
        if (room == null) {
            return "";
        }
        if (room.isAcd()) {
            // Without a matching routing channel the room falls through to the remaining rules.
            RoutingChannel channel = RoutingChannelUtil.find(room.getRoutingChannelId());
            if (channel != null) {
                return channel.getName();
            }
        }
        if (room.isInbox()) {
            User currentUser = SessionManager.getInstance().getCurrentUser();
            if (currentUser == null || !currentUser.isStandardUser()) {
                return AppContext.getInstance().getSession().getSettings().getInboxTitle();
            }
            // A standard user with no active service member also falls through to the remaining
            // rules.
            BinderMember serviceMember = findActiveMember(room);
            if (serviceMember != null) {
                return UserNameUtil.getFullName(serviceMember) + " (" + context.getString(StringRes.supportSuffix) + ")";
            }
        }
        if (ClientChannels.isClientChannel(room)) {
            User peer;
            // A local room uses the plain owner-or-peer choice; a synced one goes through
            // getChannelPeerMember, which may return a relation record. If both give null, the
            // owner is used.
            if (room.isLocal()) {
                peer = getOtherChannelMember(room);
            } else {
                peer = getChannelPeerMember(room);
            }
            title = buildTitle(peer == null ? room.getOwner() : peer, room.getAllUsers());
        } else if (isChannelRoom(room)) {
            User peer = getOtherChannelMember(room);
            title = buildTitle(peer == null ? SessionManager.getInstance().getCurrentUser() : peer, room.getAllUsers());
        } else {
            // Conversations and relations never use their stored name here, so title starts empty
            // and they always end up with member names.
            if (!room.isConversation() && !room.isRelation()) {
                title = room.getName();
            }
            boolean defaultName = "Conversation".equalsIgnoreCase(title) || "Chat".equalsIgnoreCase(title)
                    || "New Chat".equalsIgnoreCase(title);
            if (TextUtils.isEmpty(title) || room.isConversation() && (defaultName || room.getMemberCount() <= 2)) {
                title = buildMemberNames(room.getAllUsers());
            }
        }
        if (room.getSocialType() == 10) {
            title = title + " (" + context.getString(StringRes.socialChannelLabel10) + ")";
        } else if (room.getSocialType() == 30) {
            title = title + " (" + context.getString(StringRes.socialChannelLabel30) + ")";
        } else if (room.getSocialType() == 20) {
            title = title + " (" + context.getString(StringRes.socialChannelLabel20) + ")";
        }
        return title;
    }

    /** Files older than this are out of the chat's history (its annotation config); none without one. */
    public static long getEarliestFileTime(AnnotationConfig config) {
        return config == null ? 0 : config.getEarliestTime();
    }

    /** Signatures can be asked for files from this time on (the chat's history start). */
    public static long getFirstSignTime(AnnotationConfig config) {
        return getEarliestFileTime(config);
    }

    /** Feeds older than this predate the binder and can't be deleted; no binder means none do. */
    public static long getEarliestSyncTime(UserBinder binder) {
        return binder == null ? 0L : binder.getCreatedTime();
    }

    /** As getEarliestSyncTime, for edits: in legacy mode nothing can be edited. */
    public static long getEarliestSyncTimeIfEnabled(UserBinder binder) {
        return FeatureFlags.isLegacyMode() ? Long.MAX_VALUE : getEarliestSyncTime(binder);
    }

    /** The app's version, tagged with the binder's board a report is about. */
    public static String getAppVersion(UserBinder binder) {
        String version = AndroidUtils.getAppVersion(AppContext.getContext(), "");
        return binder == null ? version : version + " " + binder.getBoardId();
    }

    /**
     * Binder counterpart of getChannelTitle with the same order of rules. Member names are only
     * built when the binder has a board, so an unnamed binder without one keeps an empty title,
     * possibly with a social label.
     */
    public static String getBinderTitle(UserBinder binder) {
        Context context = ResourceUtil.getContext();
        String title = "";
        if (binder == null) {
            return "";
        }
        if (binder.isAcd()) {
            RoutingChannel channel = RoutingChannelUtil.find(binder.getRoutingChannelId());
            if (channel != null) {
                return channel.getName();
            }
        }
        if (binder.isInbox()) {
            User currentUser = SessionManager.getInstance().getCurrentUser();
            if (currentUser == null || !currentUser.isStandardUser()) {
                return AppContext.getInstance().getSession().getSettings().getInboxTitle();
            }
            BinderMember serviceMember = findActiveMemberOfBinder(binder);
            if (serviceMember != null) {
                return UserNameUtil.getFullName(serviceMember) + " (" + context.getString(StringRes.supportSuffix) + ")";
            }
        }
        if (ClientChannels.isClientChannel(binder)) {
            User peer;
            if (binder.isLocal()) {
                peer = getOtherBinderMember(binder);
            } else {
                peer = getBinderPeerMember(binder);
            }
            title = buildTitle(peer == null ? binder.getBoardInfo() : peer, binder.getBoard().getAllUsers());
        } else if (isChannelBinderSubtitle(binder)) {
            User peer = getOtherBinderMember(binder);
            title = buildTitle(peer == null ? SessionManager.getInstance().getCurrentUser() : peer,
                    binder.getBoard().getAllUsers());
        } else {
            if (!binder.isConversation() && !binder.isRelation()) {
                title = binder.getName();
            }
            boolean defaultName = "Conversation".equalsIgnoreCase(title) || "Chat".equalsIgnoreCase(title)
                    || "New Chat".equalsIgnoreCase(title);
            if ((TextUtils.isEmpty(title) || binder.isConversation() && (defaultName || binder.getMembersCount() <= 2))
                    && binder.getBoard() != null) {
                title = buildMemberNames(binder.getBoard().getAllUsers());
            }
        }
        int socialType = binder.getSocialType();
        if (socialType == 10) {
            title = title + " (" + context.getString(StringRes.socialChannelLabel10) + ")";
        } else if (socialType == 30) {
            title = title + " (" + context.getString(StringRes.socialChannelLabel30) + ")";
        } else if (socialType == 20) {
            title = title + " (" + context.getString(StringRes.socialChannelLabel20) + ")";
        }
        return title;
    }

    /**
     * Same combination as getUploadLimit, with the settings' chat upload limit in place of the
     * general one.
     */
    public static long getChatUploadLimit(LimitSettings settings) {
        long limit = AppContext.getInstance().getConfig().getUploadLimit();
        if (settings != null) {
            long settingsLimit = settings.getChatUploadLimit();
            if (limit == -1L) {
                return settingsLimit;
            }
            if (settingsLimit == -1L) {
                return limit;
            }
            limit = Math.min(limit, settingsLimit);
        }
        return limit;
    }

    // Latest member updated before the given time
    private static BinderMember findLatestMemberBefore(long time, List<BinderMember> members) {
        BinderMember latest = null;
        for (BinderMember member : members) {
            // Only times strictly before time count, and on equal times the earlier entry in the
            // list stays. Example: updated times 5, 9, 9, 12 with time 10 give the first entry
            // with 9.
            if (member.getUpdatedTime() < time && (latest == null || latest.getUpdatedTime() < member.getUpdatedTime())) {
                latest = member;
            }
        }
        return latest;
    }

    public static String getChannelChatWithTitle(Room room) {
        Context context = ResourceUtil.getContext();
        User currentUser = SessionManager.getInstance().getCurrentUser();
        if (room.isRelation() || hasChannelType(room)) {
            String names = room.getOwner().getFirstName() + "+";
            Iterator<BinderMember> iterator = room.getAllUsers().iterator();
            while (iterator.hasNext()) {
                User member = iterator.next();
                if (member.isServiceAccount()) {
                    names = names + member.getFirstName();
                    break;
                }
            }
            return context.getString(StringRes.chatWithFormat, names);
        }
        String title;
        if (room.isConversation()) {
            User owner = room.getOwner();
            User peer = getPeerMember(room);
            String names = peer.isServiceAccount() ? owner.getFirstName() + "+" + peer.getFirstName()
                    : owner.isMyself() ? owner.getFirstName() + "+" + peer.getFirstName()
                    : peer.getFirstName() + "+" + owner.getFirstName();
            title = context.getString(StringRes.chatWithFormat, names);
        } else {
            title = !room.isInbox() ? context.getString(StringRes.binderTitleFormat, getChannelTitle(room))
                    : context.getString(StringRes.chatWithFormat, currentUser.getFirstName());
        }
        return title;
    }

    /**
     * A binder with status 10 is accepted first. An accept error is only logged: the callback
     * still gets onSuccess, so the caller continues either way. callback must be non-null on every
     * path.
     */
    public static void autoJoinChat(UserBinder binder, final ResultCallback<Void> callback) {
        if (binder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            DataManager.getInstance().getBinderManager().acceptBinder(binder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "acceptBinder: success");
                    callback.onSuccess(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    callback.onSuccess(null);
                }
            });
        } else {
            callback.onSuccess(null);
        }
    }

    /**
     * Binder counterpart of getChannelChatWithTitle, using board info as the owner and
     * getBinderTitle for other binders.
     */
    public static String getBinderChatWithTitle(UserBinder binder) {
        Context context = ResourceUtil.getContext();
        User currentUser = SessionManager.getInstance().getCurrentUser();
        if (binder.isRelation() || hasBinderType(binder)) {
            String names = binder.getBoardInfo().getFirstName() + "+";
            Iterator<BinderMember> iterator = binder.getBoard().getAllUsers().iterator();
            while (iterator.hasNext()) {
                User member = iterator.next();
                if (member.isServiceAccount()) {
                    names = names + member.getFirstName();
                    break;
                }
            }
            return context.getString(StringRes.chatWithFormat, names);
        }
        String title;
        if (binder.isConversation()) {
            User owner = binder.getBoardInfo();
            User peer = getPeerMemberOfBinder(binder);
            String names = peer.isServiceAccount() ? owner.getFirstName() + "+" + peer.getFirstName()
                    : owner.isMyself() ? owner.getFirstName() + "+" + peer.getFirstName()
                    : peer.getFirstName() + "+" + owner.getFirstName();
            title = context.getString(StringRes.chatWithFormat, names);
        } else {
            title = !binder.isInbox() ? context.getString(StringRes.binderTitleFormat, getBinderTitle(binder))
                    : context.getString(StringRes.chatWithFormat, currentUser.getFirstName());
        }
        return title;
    }

    /**
     * Needs status 10 and invite status 0; a recurring meet then always qualifies, any other one
     * only while not expired.
     */
    public static boolean canAcceptMeetInvite(UserBinder binder) {
        if (binder != null && binder.getStatus() == 10 && binder.getInviteStatus() == 0) {
            if (binder.isRecurringMeet()) {
                return true;
            }
            return isNotExpired(binder);
        }
        return false;
    }

    // The given user followed by up to two other members
    private static String buildTitle(User user, List<BinderMember> members) {
        // Drops me, the given user, primary members and removed members, sorts the rest, then
        // appends at most two full names (i stops after 1). Example: user P with others X, Y, Z
        // gives "P, X, Y".
        ArrayList<BinderMember> others = new ArrayList<>(members.size());
        for (BinderMember member : members) {
            if (!member.isMyself() && !member.getUserId().equals(user.getUserId()) && !member.isPrimary()
                    && !member.isRemoved()) {
                others.add(member);
            }
        }
        Collections.sort(others, MEMBER_COMPARATOR);
        StringBuilder builder = new StringBuilder();
        builder.append(UserNameUtil.getFullName(user));
        for (int i = 0; i < others.size() && i <= 1; i++) {
            builder.append(", ");
            builder.append(UserNameUtil.getFullName(others.get(i)));
        }
        return builder.toString();
    }

    public static void increaseUseCount(Item item, ResultCallback<Void> callback) {
        ApiRequest request = new ApiRequest("INCREASE_CONTENT_LIBRARY_USED_COUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(item.getRefId());
        if (item instanceof Document2) {
            request.addParam("type", "signature");
            request.addParam("sequence", ((Document2) item).getSequence());
        } else if (item instanceof Transaction) {
            request.addParam("type", "transaction");
            request.addParam("sequence", ((Transaction) item).getSequence());
        } else if (item instanceof Task) {
            request.addParam("type", "todo");
            request.addParam("sequence", ((Task) item).getSequence());
        } else if (item instanceof BinderFile) {
            request.addParam("type", "file");
            request.addParam("sequence", ((BinderFile) item).getSequence());
        } else {
            Log.w(TAG, "increaseUseCount: entity not recognized!!");
            return;
        }

        Log.d(TAG, "increaseUseCount: req={}", request);
        ApiClient client = ClientFactory.getApiClient();

        client.sendRequest(request, (resp, id) -> handleUseCountResponse(callback, resp, id));
    }

    /**
     * Needs a binder that isn't disabled and has a positive scheduled start. It then qualifies
     * while not expired when it has status 10 with RSVP 0, or RSVP 30 whatever its status; the
     * RSVP is read with member checking on.
     */
    public static boolean isJoinableNow(UserBinder binder) {
        if (binder == null || binder.isDisabled() || binder.getScheduledStartTime() <= 0L) {
            return false;
        }

        int rsvpStatus = binder.getRsvpStatusOrDismissed(true);
        if ((binder.getStatus() == 10 && rsvpStatus == 0) || rsvpStatus == 30) {
            return isNotExpired(binder);
        } else {
            return false;
        }
    }

    /**
     * get repeat description
     */
    public static String getRepeatDescription(RepeatEntity repeatEntity) {
        String repeatDescription = "";
        if (repeatEntity != null) {
            // Frequency 1 is daily, or every N days when the interval is above 1. Frequencies 2
            // and 3 list the selected days: 2 is weekly, adding the interval when above 1, and 3
            // is monthly. Any other frequency, a null entity or no selected days leaves "".
            if (repeatEntity.getFreqType() == 1) {
                repeatDescription =
                        repeatEntity.getInterval() <= 1 ? ResourceUtil.getString(StringRes.repeatDaily) :
                                ResourceUtil.formatString(StringRes.repeatEveryNDays, repeatEntity.getInterval());
            } else if (repeatEntity.getFreqType() == 2
                    || repeatEntity.getFreqType() == 3) {
                String result = repeatEntity.getSelectDays().toString();
                // Drops the first and last characters of the days' text and puts a space after
                // every comma.
                result = result.substring(1, result.length() - 1).replaceAll(",", ", ");
                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        repeatDescription =
                                repeatEntity.getInterval() > 1 ? ResourceUtil.formatString(StringRes.repeatEveryNWeeksOn, repeatEntity.getInterval() + "", result) :
                                        ResourceUtil.formatString(StringRes.repeatWeeklyOn, result);
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeatDescription = ResourceUtil.formatString(StringRes.repeatMonthlyOn, result);
                    }
                }
            }
        }
        return repeatDescription;
    }

    /**
     * Allowed unless a third-party account listener exists, a binder is found for the room's board
     * id, and the listener rejects it; no listener, a null room or no binder leaves it allowed.
     */
    public static boolean canAddMember(Room room) {
        boolean canAddMember = true;
        ThirdPartyChatCallback.Handler handler =  AppServices.getClientDelegate()
                .getAccountListener();
        if (handler != null && room != null) {
            Log.d(TAG, "canAddUserInChat: callback to third-party");
            UserBinder binder = BinderMapper.toBinder(room.getBoardId());
            if (binder != null) {
                canAddMember = handler.isAllowed(new ChatDescriptor(new ChatBinderRef(binder)));
            }
        }
        Log.d(TAG, "canAddUserInChat: result={}", canAddMember);
        return canAddMember;
    }

    /**
     * get repeat selected day like : one day or multiple day description
     */
    public static String getRepeatSummary(RepeatEntity repeatEntity) {
        String repeatSummary = "";
        if (repeatEntity != null) {
            // Same choices as getRepeatDescription, producing the summary strings instead.
            if (repeatEntity.getFreqType() == 1) {
                repeatSummary = repeatEntity.getInterval() <= 1 ? ResourceUtil.getString(StringRes.repeatDailySummary) :
                        ResourceUtil.formatString(StringRes.repeatEveryNDaysSummary, repeatEntity.getInterval());
            } else if ((repeatEntity.getFreqType() == 2
                    || repeatEntity.getFreqType() == 3)) {
                String result = repeatEntity.getSelectDays().toString();
                result = result.substring(1, result.length() - 1).replaceAll(",", ", ");
                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        repeatSummary = repeatEntity.getInterval() > 1 ? ResourceUtil.formatString(StringRes.repeatEveryNWeeksOnSummary, repeatEntity.getInterval() + "", result) :
                                ResourceUtil.formatString(StringRes.repeatWeeklyOnSummary, result);
                    } else if (repeatEntity.getFreqType() == 3) {
                        repeatSummary = ResourceUtil.formatString(StringRes.repeatMonthlyOnSummary, result);
                    }
                }
            }
        }
        return repeatSummary;
    }

    /**
     * As canAddMember, but the binder goes straight to the listener without a lookup.
     */
    public static boolean canAddMemberToBinder(UserBinder binder) {
        boolean canAddMember = true;
        ThirdPartyChatCallback.Handler handler =  AppServices.getClientDelegate()
                .getAccountListener();
        if (handler != null && binder != null) {
            Log.d(TAG, "canAddUserInChat: callback to third-party");
            canAddMember = handler.isAllowed(new ChatDescriptor(new ChatBinderRef(binder)));
        }
        Log.d(TAG, "canAddUserInChat: result={}", canAddMember);
        return canAddMember;
    }

    /**
     * Only a meet with exactly two members has one: the first member that is neither me nor a
     * contact member; null otherwise.
     */
    public static BinderMember findOtherParticipant(UserBinder binder) {
        BinderMember otherUser = null;
        if (binder != null && binder.isMeet()) {
            if (binder.getMembersCount() == 2) {
                for (BinderMember user : binder.getBoard().getAllUsers()) {
                    if (user.isMyself() || user.isContactMember()) {
                        continue;
                    }
                    otherUser = user;
                    break;
                }
            }
        }
        return otherUser;
    }

    /**
     * A meet gives its actual start once started, else its creation time. Any other binder gives
     * the first positive of its last feed time, its board's update time, then its own update time.
     */
    public static long getEffectiveEndTime(UserBinder binder) {
        return binder.isMeet() ?
                (binder.isMeetStarted() ? binder.getMeetStartTime() : binder.getCreatedTime()) :
                (binder.getLastFeedTimestamp() > 0l ? binder.getLastFeedTimestamp() :
                        (binder.getBoard().getUpdatedTime() > 0l ? binder.getBoard().getUpdatedTime() : binder
                                .getUpdatedTime()));
    }

    /** What a binder goes by in a meeting scheduled from it: its name. */
    public static String getBinderSubtitle(UserBinder binder) {
        return binder == null ? "" : binder.getName();
    }

    /** A meet that can be joined now. */
    public static boolean isJoinableMeet(UserBinder binder) {
        return isJoinableNow(binder);
    }

    /** A binder whose meet the user could start and others join. */
    public static boolean isJoinable(UserBinder binder) {
        return isJoinableBinder(binder);
    }

    /**
     * Null or invite status 20 gives false; otherwise only the owner of a meet that has neither
     * started nor ended qualifies.
     */
    public static boolean isJoinableBinder(UserBinder item) {
        return item == null ?
                false :
                item.getInviteStatus() != 20 && item.isOwner() && !item.isMeetStarted() && !item.isMeetEnded();
    }

    /**
     * Looks the binder up by tag name through a new UserBinderInteractorImpl; the result arrives
     * on callback.
     */
    public static void loadUserBinder(String tagName, ResultCallback<UserBinder> callback) {
        UserBinderInteractorImpl interactor = new UserBinderInteractorImpl();
        interactor.getBinderByName(tagName, callback);
    }

    /**
     * Not started, not disabled and not expired.
     */
    private static boolean isActiveMeet(UserBinder binder) {
        if (binder != null && !binder.isMeetStarted() && !binder.isDisabled()
                && isNotExpired(binder)) {
            return true;
        }

        return false;
    }

    /**
     * Only the owner can get true, and then only while the meet is active.
     */
    public static boolean isMeetJoinable(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder.isOwner()) {
            return isActiveMeet(binder);
        }
        return false;
    }

    /**
     * Invite status 20 excludes the binder. Owners qualify while the meet is active; members,
     * directly or through a group, qualify the same way unless the meet recurs. Anyone else gets
     * false.
     */
    public static boolean isPendingMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder.getInviteStatus() == 20) {
            return false;
        }
        if (binder.isOwner()) {
            return isActiveMeet(binder);
        }
        if (binder.getBoard().getMyMember() != null || binder.getBoard().getMyGroupMember() != null) {
            if (binder.isRecurringMeet()) {
                return false;
            }
            return isActiveMeet(binder);
        }
        return false;
    }

    /**
     * Matching must hold both ways: every selected contact matches a member, and every non-removed
     * member that is a contact member or not me matches a contact. A null list on either side
     * counts as complete.
     */
    public static boolean isMemberListComplete(List<BinderMember> members, List<ContactItem> selectedUsers) {
        if(members == null || selectedUsers == null){
            return true;
        }
        for(ContactItem item : selectedUsers){
            if(!hasMatchingMember(members, item)){
                return false;
            }
        }

        for(BinderMember member : members){
            if((member.isContactMember() || !member.isMyself()) && !member.isRemoved()){
                if(!hasMatchingContact(selectedUsers, member)){
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * ChannelManager decides, told whether the current user is a service account.
     */
    public static boolean isMultiPartyChannel(Room conv) {
        return ChannelManager.hasChannel(conv, SessionManager.getInstance().getCurrentUser().isServiceAccount());
    }


    public static boolean isMultiPartyBinder(UserBinder binder) {
        boolean clientBinder = ChannelManager.hasChannel(binder, SessionManager.getInstance().getCurrentUser().isServiceAccount());
        return clientBinder;
    }

    /**
     * Null, disabled and expired binders fail, as does RSVP 20; unless ignoreMemberStatus,
     * isEligibleToJoin must pass. A started meet is then joinable and an ended one isn't. A meet
     * not yet started is joinable only for a non-owner when isJbhMeet() holds, its start is at
     * most 30 minutes (1,800,000 ms) ahead or already past, and its scheduled end plus eight hours
     * is still ahead. Example: start in 20 minutes gives 1,200,000, which passes.
     */
    public static boolean canJoinBinderMeet(final UserBinder binder, boolean ignoreMemberStatus, boolean checkMemberRsvp) {
        if (binder == null) {
            return false;
        }

        if (binder.isDisabled()) {
            return false;
        }

        if (isExpired(binder)) {
            return false;
        }

        if (binder.getRsvpStatusOrDismissed(checkMemberRsvp) == 20) {
            return false;
        }

        if (!ignoreMemberStatus && !isEligibleToJoin(binder, checkMemberRsvp)) {
            return false;
        }

        if (binder.isMeetStarted()) {
            return true;
        }

        if (binder.isMeetEnded()) {
            return false;
        }

        final long startTime = binder.getScheduledStartTime();
        final long endTime = binder.getScheduledEndTime();
        final long now = System.currentTimeMillis();
        boolean validTime = binder.isJbhMeet() && startTime - now <= 1800000l && endTime + EIGHT_HOURS_MILLIS > now;

        boolean hasMemberInBinder = AppServices.isMemberCheckEnabled();
        if (hasMemberInBinder) {
            hasMemberInBinder = false;
            for (BinderMember member : binder.getMembers()) {
                if (member.isMyself()) {
                    hasMemberInBinder = true;
                    break;
                }
            }
        }

        if (validTime && !binder.isOwner() && (!hasMemberInBinder || ignoreMemberStatus || isEligibleToJoin(binder, checkMemberRsvp))) {
            return true;
        }

        return false;
    }

    public static boolean isChannel(Room room) {
        return hasChannelType(room);
    }

    /** The signed-in user's role in the conversation. */
    public static int getRole(Room room) {
        return room.getRole();
    }

    public static long getLastUpdateTime(Room room) {
        return room.getUpdatedTime();
    }

    /** When something last happened in the conversation. */
    public static long getLastActiveTime(Room room) {
        return getLastUpdateTime(room);
    }

    /**
     * Any nonzero social type counts as a social channel.
     */
    public static boolean hasChannelType(Room room) {
        return room.getSocialType() != 0;
    }

    public static boolean hasBinderType(UserBinder item) {
        return item.getSocialType() != 0;
    }

    /**
     * Inactive rooms, and inboxes whose deleted members include a service account, are restricted.
     * A conversation or relation is open only when owner and peer both exist, neither is pending
     * and neither is deactivated per the relation directory; a relation still awaiting (social
     * with status 20 or 10) is open anyway. Other kinds are never restricted.
     */
    public static boolean isConversationRestricted(Room room) {
        if (room == null) {
            return false;
        }
        if (room.isInactive()) {
            return true;
        }
        if (hasOwnerMember(room)) {
            return true;
        }
        if (room.isConversation()) {
            BinderMember myMem = room.getOwner();
            BinderMember peerMem = getPeerMember(room);
            if (myMem != null
                    && !myMem.isPending()
                    && !resolveUser(myMem).isDeactivated()
                    && peerMem != null
                    && !peerMem.isPending()
                    && !resolveUser(peerMem).isDeactivated()) {
                return false;
            }
            return true;
        }
        if (room.isRelation()) {
            if (isChannelAwaiting(room)) {
                return false;
            }
            BinderMember myMem = room.getOwner();
            BinderMember peerMem = getPeerMember(room);
            if (myMem != null
                    && !myMem.isPending()
                    && !resolveUser(myMem).isDeactivated()
                    && peerMem != null
                    && !peerMem.isPending()
                    && !resolveUser(peerMem).isDeactivated()) {
                return false;
            }
            return true;

        }
        return false;
    }

    public static boolean isNotRestricted(Room room) {
        return !isConversationRestricted(room);
    }

    /**
     * Restricted rooms are never personal. A workflow room counts when its last workflow has type
     * 10, plain channels always count, relations count unless social, and anything else counts
     * only if it is a conversation.
     */
    public static boolean isPersonalChannel(Room room) {
        if (isConversationRestricted(room)) {
            return false;
        }

        if (room.isWorkflow()) {
            Workflow workflow = room.getLastWorkflow();
            return workflow == null ? false : workflow.getType() == 10;
        }

        if (isPlainChannel(room)) {
            return true;
        }
        if (room.isRelation()) {
            return !hasChannelType(room);
        }
        return room.isConversation();
    }

    /**
     * Binder counterpart of isConversationRestricted, checking board info as owner and the peer
     * from the binder's board.
     */
    public static boolean isRestrictedBinder(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        if (binder.isInactive()) {
            return true;
        }

        if (hasBinderOwner(binder)) {
            return true;
        }

        if (binder.isConversation()) {
            BinderMember myMem = binder.getBoardInfo();
            BinderMember peerMem = getPeerMemberOfBinder(binder);
            if (myMem != null
                    && !myMem.isPending()
                    && !resolveUser(myMem).isDeactivated()
                    && peerMem != null
                    && !peerMem.isPending()
                    && !resolveUser(peerMem).isDeactivated()) {
                return false;
            }
            return true;
        }
        if (binder.isRelation()) {
            if(isBinderAwaiting(binder)){
                return false;
            }
            BinderMember myMem = binder.getBoardInfo();
            BinderMember peerMem = getPeerMemberOfBinder(binder);
            if (myMem != null
                    && !myMem.isPending()
                    && !resolveUser(myMem).isDeactivated()
                    && peerMem != null
                    && !peerMem.isPending()
                    && !resolveUser(peerMem).isDeactivated()) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Binder counterpart of isPersonalChannel, with isNormalBoard in place of isPlainChannel.
     */
    public static boolean isPersonalBinder(UserBinder binder) {
        if (isRestrictedBinder(binder)) {
            return false;
        }

        if (binder.isWorkflow()) {
            Workflow workflow = binder.getLastWorkflow();
            return workflow == null ? false : workflow.getType() == 10;
        }

        if (binder.isNormalBoard()) {
            return true;
        }
        if (binder.isRelation()) {
            return !hasBinderType(binder);
        }
        return binder.isConversation();
    }

    public static boolean isOwnerActiveMeet(UserBinder binder) {
        if (binder != null && binder.isOwner()) {
            return isActiveMeet(binder);
        }
        return false;
    }

    /**
     * Orders by display start time, so ended meets sort by actual start, falling back to scheduled
     * start.
     */
    private static int compareByStart(UserBinder lhs, UserBinder rhs) {
        return Long.compare(getSortTime(lhs), getSortTime(rhs));
    }

    public static long getSortTime(UserBinder binder) {
        return getDisplayStartTime(binder);
    }

    public static boolean hasMultipleMembers(UserBinder binder) {
        return binder != null && binder.getMembersCount() > 1;
    }

    public static boolean isPendingMeetBinder(UserBinder binder) {
        return binder != null
                && !binder.isDisabled()
                && !isExpired(binder)
                && binder.isOwner()
                && !binder.isMeetStarted();
    }

    /**
     * Needs access type at least 200 and no restriction; null gives false.
     */
    public static boolean isAvailableChannel(Room item) {
        return item == null ?
                false :
                item.getAccessType() >= 200 && !isConversationRestricted(item);
    }

    public static boolean isAvailable(Room room) {
        return isAvailableChannel(room);
    }

    public static boolean isLiveChat(Room room) {
        return room != null && room.isLiveChat();
    }

    /** The social connection's status (10 and 20 are connected). */
    public static int getStatus(Room room) {
        return room == null ? 0 : (int) room.getLong("social_status");
    }

    /** Typing is turned off in the conversation (an ended live chat ...). */
    public static boolean isInputBlocked(Room room) {
        return room != null && room.getBoolean("is_input_blocked");
    }

    /** An inactive social connection can be connected again. */
    public static boolean canConnectSocial(UserBinder binder) {
        return binder != null && binder.isSocial() && binder.isInactive();
    }

    public static boolean isReadOnlyUserBinder(UserBinder binder) {
        return isReadOnly(binder);
    }

    public static boolean isAvailableBinder(UserBinder binder) {
        return binder == null ?
                false :
                binder.getAccessType() >= 200 && !isRestrictedBinder(binder);
    }

    /**
     * Null or disabled is never eligible; otherwise RSVP 10 or binder status 0 is enough.
     */
    public static boolean isEligibleToJoin(UserBinder binder, boolean checkMembers) {
        if (binder == null) {
            return false;
        }
        if (binder.isDisabled()) {
            return false;
        }
        return binder.getRsvpStatusOrDismissed(checkMembers) == 10 || binder.getStatus() == 0;
    }

    public static boolean canRestartMeet(UserBinder binder, List<UserBinder> todayMeetings) {
        if (hasNoStartTime(binder) || !binder.isMeetEnded() || !binder.getBoardInfo().isMyself() || (binder
                .getScheduledEndTime() <= System.currentTimeMillis())) {
            return false;
        }
        Log.d(TAG, "isMeetCanRestart topic = {}", binder.getMeetTopic());
        boolean isStartedMeetDetailForToday = true;
        // When the meet actually started on a different day than scheduled, the scheduled end's
        // clock time is moved onto the start day; a recurring meet already past that moved end
        // can't restart.
        if (!DateTimeUtils.isSameDay(binder.getMeetStartTime(), binder.getScheduledStartTime())) {
            Log.d(TAG, "isMeetCanRestart meetStartTime = {}, scheduledStartTime = {}",
                    DateTimeUtils.formatDateWithTime(binder.getMeetStartTime()),
                    DateTimeUtils.formatDateWithTime(binder.getScheduledStartTime()));
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTimeInMillis(binder.getMeetStartTime());
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(binder.getScheduledEndTime());
            // set(year, month, date) keeps the hour and minute that came from the scheduled end.
            endCalendar.set(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH),
                    calendarStart.get(Calendar.DATE));
            if (binder.isRecurringMeet() && endCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
                Log.d(TAG, "isMeetCanRestart meet's schedule date is not today and meet is past the today's " +
                        "schedule end time");
                return false;
            }
            isStartedMeetDetailForToday = false;
        }

        List<UserBinder> allEndedBinders = new ArrayList<UserBinder>();
        List<UserBinder> meetStartedInToday = new ArrayList<UserBinder>();
        for (UserBinder startedBinder : todayMeetings) {
            if (startedBinder == null) {
                continue;
            }

            // Collected before the status checks, so started and ended meets scheduled on that day
            // count too.
            if (DateTimeUtils.isSameDay(binder.getMeetStartTime(), startedBinder.getScheduledStartTime())) {
                meetStartedInToday.add(startedBinder);
            }

            if (startedBinder.isMeetStarted()) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is started ", startedBinder.getMeetTopic());
                return false;
            } else if (startedBinder.isMeetEnded()) {
                allEndedBinders.add(startedBinder);
            } else {
                if (DateTimeUtils.isSameDay(binder.getMeetStartTime(), startedBinder.getScheduledStartTime())) {
                    Log.d(TAG, "isMeetCanRestart meet ({}) is scheduled ", startedBinder.getMeetTopic());
                    return false;
                }
            }
        }

        if (!allEndedBinders.isEmpty()) {
            // A recurring meet that started off its scheduled day needs some meeting scheduled on
            // its start day; one that started on its day but ended before its scheduled start
            // can't restart.
            if (binder.isRecurringMeet()) {
                if (!isStartedMeetDetailForToday) {
                    if (meetStartedInToday.isEmpty()) {
                        Log.d(TAG, "isMeetCanRestart no today's schedule time's meet ({})", binder
                                .getMeetTopic());
                        return false;
                    }
                }
            }

            if (binder.isRecurringMeet() && (binder.getEndTime() < binder.getScheduledStartTime())
                    && isStartedMeetDetailForToday) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is ended before schedule start time", binder
                        .getMeetTopic());
                return false;
            } else {
                Collections.sort(allEndedBinders, new Comparator<UserBinder>() {
                    @Override
                    public int compare(UserBinder lhs, UserBinder rhs) {
                        return compareByStart(lhs, rhs);
                    }
                });
                // Decided by equals against the last element, the meeting with the latest display
                // start.
                if (binder.equals(allEndedBinders.get(allEndedBinders.size() - 1))) {
                    Log.d(TAG, "isMeetCanRestart meet ({}) is the last ended meet and show restart", binder
                            .getMeetTopic());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requires a scheduled end, because isExpired alone treats a meet that never started and has
     * scheduled end 0 as expired.
     */
    public static boolean isPastEnd(UserBinder binder) {
        return binder.getScheduledEndTime() > 0l && isExpired(binder);
    }

    public static boolean isChannelRoom(Room room) {
        return ChannelManager.isChannelRoom(room);
    }

    public static boolean isChannelBinderSubtitle(UserBinder binder) {
        return ChannelManager.isChannelBinder(binder);
    }

    /**
     * Only social rooms with channel status 20 or 10; getChannelStatus can run twice, each time
     * looking the relation up again.
     */
    public static boolean isChannelAwaiting(Room room) {
        if (room == null) {
            return false;
        }
        return hasChannelType(room) && (getChannelStatus(room) == 20 || getChannelStatus(room) == 10);
    }

    public static boolean isBinderAwaiting(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        return hasBinderType(binder) && (getBinderChannelStatus(binder) == 20 || getBinderChannelStatus(binder) == 10);
    }

    /**
     * The owner, before the meet starts, with the binder not disabled and not expired; the same
     * rule as isOwnerActiveMeet.
     */
    public static boolean canOwnerStartMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        return binder.isOwner() && !binder.isMeetStarted() && !binder.isDisabled() && isNotExpired(binder);
    }

    /**
     * Both arms end in isActiveMeet; owners pass through either, so the second arm adds only
     * invited members of non-recurring meets.
     */
    public static boolean isMeetAvailable(UserBinder binder) {
        return isMeetJoinable(binder) || isPendingMeet(binder);
    }

    public static boolean isNotExpired(UserBinder binder) {
        return !isExpired(binder);
    }

    /** The title a conversation is listed under. */
    public static String getBinderDisplayTitle(UserBinder binder) {
        return getBinderTitle(binder);
    }

    /** A conversation between people (not a flow, meet or plain board). */
    public static boolean isChatBinder(UserBinder binder) {
        return binder != null && binder.isConversation();
    }

    /**
     * binder must be non-null.
     */
    public static boolean isDirectBinder(UserBinder binder) {
        return binder.isConversation() || binder.isRelation() || binder.isInbox();
    }

    /**
     * Plain boards and board type 100 count, unless they are workflows.
     */
    public static boolean isMeetingBinder(UserBinder binder) {
        return (binder.isPlainBoard() || binder.isBoardType100()) && !binder.isWorkflow();
    }

    /**
     * A null binder gives false, so null is not treated as unscheduled.
     */
    public static boolean hasNoStartTime(UserBinder binder) {
        return binder != null && binder.getScheduledStartTime() == 0l;
    }

    public static boolean hasNoPendingMembers(Room room) {
        // if it is not inbox, return false
        if (!room.isInbox()) {
            return false;
        }

        // true only if no member is a standard user
        List<BinderMember> members = room.getAllUsers();
        // A null member list gives false, an empty one true.
        if (members != null) {
            for (BinderMember member : members) {
                if (member.isStandardUser()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only for an inbox whose deleted users include a service account; the deleted list must
     * be non-null here, whereas hasBinderOwner checks for null.
     */
    public static boolean hasOwnerMember(Room room) {
        if(room.isInbox()) {
            List<BinderMember> members = room.getDeletedUsers();
            for (BinderMember item : members) {
                if(item.isServiceAccount()){
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasBinderOwner(UserBinder binder) {
        if(binder.isInbox()) {
            List<BinderMember> members = binder.getBoard().getDeletedUsers();
            if(members != null) {
                for (BinderMember item : members) {
                    if (item.isServiceAccount()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean allMembersJoined(Room room) {
        // if it is not inbox, return false
        if (!room.isInbox()) {
            return false;
        }

        // false if any standard user is not deactivated
        for (BinderMember member : room.getAllUsers()) {
            if (member.isStandardUser() && !member.isDeactivated()) {
                return false;
            }
        }
        // Also true for an inbox with no standard users at all.
        return true;
    }

    /**
     * Relations or multi-party channels; null gives false.
     */
    public static boolean isGroupChannel(Room item) {
        return item != null && (item.isRelation() || isMultiPartyChannel(item));
    }

    public static boolean isMultiMember(UserBinder item){
        return item != null && (item.isRelation() || isMultiPartyBinder(item));
    }

    /** The name a conversation is shown under. */
    public static String getBinderName(UserBinder binder) {
        return getBinderTitle(binder);
    }

    /** Whether the signed-in user has been invited to the conversation and not yet joined (status 10). */
    public static boolean isInvitedUser(UserBinder binder) {
        return binder != null && binder.getStatus() == 10;
    }

    /** A conversation bridged to a social network (WeChat, LINE, WhatsApp). */
    public static boolean isSocialBinder(UserBinder binder) {
        return binder.getSocialType() != 0;
    }

    /** 0 while the social bridge is active, 10 once it is suspended. */
    public static int getSocialStatus(UserBinder binder) {
        return binder.isSocialSuspended() ? 10 : 0;
    }
    /** The time a meet is scheduled to start (the day it is listed under). */
    public static long getScheduledStartTime(UserBinder binder) {
        return binder == null ? 0 : binder.getScheduledStartTime();
    }

    /** The day a meeting of the calendar list is shown under. */
    public static long getDisplayDate(MeetItem meet) {
        return meet.getDate() == null ? 0 : meet.getDate().getTime();
    }

    /** When a meeting of the calendar list starts. */
    public static long getStartTime(MeetItem meet) {
        return meet.getBinder() == null ? 0 : meet.getBinder().getScheduledStartTime();
    }

    /** When a meeting of the calendar list ends. */
    public static long getEndTime(MeetItem meet) {
        return meet.getBinder() == null ? 0 : meet.getBinder().getScheduledEndTime();
    }

    /** The end of the time range a meet row shows: its scheduled end. */
    public static long getEndTime(UserBinder binder) {
        return binder == null ? 0 : binder.getScheduledEndTime();
    }

    /** An invitation still to answer: someone else's meet, not over, not yet accepted or declined. */
    public static boolean canAutoJoin(UserBinder binder) {
        return binder != null && !binder.isOwner() && !isExpired(binder) && binder.getRsvpStatus() == 0;
    }

    /** A board nobody else is in. */
    public static boolean isPrivateRoom(Room room) {
        return room.getAllUsers().size() <= 1;
    }

    /**
     * Private by its own flag, or because its board has at most one user; the board must be
     * non-null.
     */
    public static boolean isPrivateBinder(UserBinder binder) {
        return binder.isPrivate() || isPrivateRoom(binder.getBoard());
    }

    public static User getRoomOwner(Room room) {
        return room.getOwner();
    }

    public static User getBinderOwner(UserBinder binder) {
        return binder.getBoardInfo();
    }

    public static User getRoomPeer(Room room) {
        return getOtherChannelMember(room);
    }

    public static User getBinderPeer(UserBinder binder) {
        return getOtherBinderMember(binder);
    }

    /** The first team among the board's members, or null. */
    public static BinderMember getRoomTeamMember(Room room) {
        for (BinderMember member : room.getAllUsers()) {
            if (member.isTeam()) return member;
        }
        return null;
    }

    public static BinderMember getBinderTeamMember(UserBinder binder) {
        return getRoomTeamMember(binder.getBoard());
    }
    public static boolean isSocialConversation(Room room) {
        return room != null && room.getSocialType() != 0;
    }

    public static boolean isLockedConversation(Room room) {
        return room != null && room.isLocked();
    }

    /** Shared with or by the user, or through a public or private link. */
    public static boolean isShared(Binder binder) {
        return binder != null && (binder.isSharedWithMe() || binder.isSharedByMe() || binder.isPublicShared() || binder.isPrivateShared());
    }

    /** A board with both internal and external members. */
    public static boolean isHybrid(Room room) {
        return room != null && room.getBoolean("is_hybrid");
    }

    /** Who made the board: its owner. */
    public static BinderMember getCreator(Room room) {
        return room == null ? null : room.getOwner();
    }

    public static boolean isLockedBinder(UserBinder binder) {
        return binder != null && binder.getBoolean("is_locked");
    }

    /** Routed (ACD) and service-request conversations are managed by the organisation. */
    public static boolean isManagedConversation(Room room) {
        return room != null && (room.isAcd() || room.isSr());
    }

    public static boolean isManagedBinder(UserBinder binder) {
        return binder != null && (binder.isAcd() || binder.isSr());
    }

    public static boolean isLeaveDisabled(Room room) {
        return room != null && room.getBoolean("is_leave_disabled");
    }

    public static boolean isInviteDisabledConversation(Room room) {
        return room != null && room.getBoolean("is_invite_disabled");
    }

    public static boolean isInviteDisabledBinder(UserBinder binder) {
        return binder != null && binder.getBoolean("is_invite_disabled");
    }

    public static boolean isGroupConversation(Room room) {
        return isGroupChannel(room);
    }

    public static String getConversationTitle(Room room) {
        return getChannelTitle(room);
    }

    /** Binds the binder's board before its details are fetched. */
    public static void prepareBinder(UserBinder binder) {
        if (binder != null) binder.getBoard();
    }
    public static boolean isMemberListLocked(UserBinder binder) {
        return isLockedBinder(binder);
    }
    public static boolean isOwnerDelegateSupported(Room room) {
        return room != null && room.isOwnerDelegateEnabled();
    }

    /** Whether user is one of members (matched by user id). */
    public static boolean containsUser(List<BinderMember> members, User user) {
        // Unlike hasParticipant, null entries and null user ids are tolerated, as TextUtils.equals
        // handles nulls.
        if (members == null || user == null) {
            return false;
        }
        for (BinderMember m : members) {
            if (m != null && TextUtils.equals(m.getUserId(), user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /** A viewer's room (access type set and below editor's 200) or an inactive one takes no changes. */
    /** A channel only admins may manage (access type 20). */
    public static boolean isAdminChannel(Room room) {
        return room != null && room.getAccessType() == 20;
    }

    /**
     * Access types 1 to 199, or an inactive room; access type 0 does not make a room read-only.
     */
    public static boolean isReadOnly(Room room) {
        return room != null && ((room.getAccessType() > 0 && room.getAccessType() < 200) || room.isInactive());
    }

    /** Only admins may manage members of a room whose access type is 20 (admin only). */
    public static boolean isRoomAdminOnly(Room room) {
        return room != null && room.getAccessType() == 20;
    }

    public static boolean isBinderAdminOnly(UserBinder binder) {
        return binder != null && binder.getAccessType() == 20;
    }

    public static boolean isDeactivated(Room room) {
        return room != null && room.getBoolean("is_inactive");
    }

    /** Social and relation conversations show the peer's cover instead of the binder's. */
    public static boolean usesAlternateCover(UserBinder binder) {
        return binder.isSocial() || binder.isRelation();
    }

    /**
     * Relations, social and inactive binders never allow it; otherwise canAddMember on the
     * binder's object decides.
     */
    public static boolean canAddUserInChat(UserBinder binder) {
        return binder != null && !binder.isRelation() && !binder.isSocial() && !binder.isInactive()
                && canAddMember(binder.getBinderObject());
    }

    /** Viewers (access below editor, 200) may read the binder but add nothing to it. */
    public static boolean isReadOnly(UserBinder binder) {
        // Unlike the Room version, a null binder or access type 0 counts as read-only, and
        // inactivity is not checked.
        return binder == null || binder.getAccessType() < 200;
    }

    /** The conversation is known and the client has synced the user's data. */
    public static boolean isSyncCompleted(Room binder) {
        return binder != null && !TextUtils.isEmpty(binder.getBinderId())
                && BinderLoader.getInstance().isLoaded();
    }

    /** Who may edit messages: the chat's policy, the author alone without one. */
    public static int getEditPolicy(ChatConfig config) {
        return config == null ? ChatConfig.POLICY_AUTHOR : config.getEditPolicy();
    }

    /** How long after adding it an object may be deleted, in ms: -1 for no limit, 0 when nobody may. */
    public static long getDeleteTimeLimit(ChatConfig config) {
        return config != null && config.getObjectDeletePolicy() == ChatConfig.POLICY_NOBODY ? 0 : -1;
    }

    /**
     * Without a config only the author may delete.
     */
    public static int getDeletePolicy(ChatConfig config) {
        return config == null ? ChatConfig.POLICY_AUTHOR : config.getDeletePolicy();
    }

    /**
     * Without a config anyone may delete objects.
     */
    public static int getObjectDeletePolicy(ChatConfig config) {
        return config == null ? ChatConfig.POLICY_ANYONE : config.getObjectDeletePolicy();
    }

    /** The other member of a two-member channel room, or null. */
    public static BinderMember getChannelPeer(Room room) {
        return ChannelManager.findPeerMember(room);
    }

    /** The room's title as a call shows it. */
    public static String getChannelSubtitle(Room room) {
        return room != null ? room.getName() : null;
    }

    // What the meet editor lets the user change: the owner edits a meet that is not over yet.
    public static boolean canEditMeet(UserBinder binder) {
        return binder != null && binder.isOwner() && !binder.isMeetEnded();
    }

    /** Saving: the owner saves everything, others only their invitees, until the meet is over. */
    public static boolean canUpdateMeet(UserBinder binder) {
        return canEditMeet(binder) || canEditInvitees(binder);
    }

    /**
     * Until the meet ends, the owner may edit invitees, and so may anyone else when the meet is
     * not private.
     */
    public static boolean canEditInvitees(UserBinder binder) {
        return binder != null && !binder.isMeetEnded() && (binder.isOwner() || !binder.isPrivate());
    }

    /**
     * Only the owner, and at any stage, including after the meet has ended.
     */
    public static boolean canDeleteMeet(UserBinder binder) {
        return binder != null && binder.isOwner();
    }

    /** This and the following occurrences: only a recurring meet's owner. */
    public static boolean canEditFutureEvents(UserBinder binder) {
        return canEditMeet(binder) && binder.isRecurringMeet();
    }
}

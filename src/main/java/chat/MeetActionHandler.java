package chat;

import action.ActionRequest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import app.api.ApiClient;
import app.chat.ChatBinderRef;
import app.chat.ChatConfig;
import app.chat.ChatRef;
import app.content.ContentListener;
import app.core.AppContext;
import app.core.ClientFactory;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Item;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.sign.decline.SignStatusFragment;
import app.user.BinderMapper;
import com.belrazo.binder.ui.chat.ChatController;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import annotation.AnnotationItem;
import config.AnnotationConfig;
import event.EditEvent;
import parcel.ParcelUtils;
import qg.BinderEvent;
import sdk.AttendeeData;

/**
 * Handles the member actions of one chat (registered in ControllerRegistry as "ChatController"):
 * who may be sent an invitation again, and whether the chat is still shown. It is the
 * ChatController too, as the flow screens read the same key (its import listener, chat config).
 */
public class MeetActionHandler extends ChatController {

    /** Resends a member's invitation; answers whether it was handled. */
    public interface InviteHandler {
        boolean canResendInvite(ChatRef chat, User user);
    }

    /** Whether the chat is still shown, so its actions stay active. */
    public interface State {
        boolean isActive();
    }

    /** An embedding app's handler of what the chat hands out (a tapped member, a bot action ...). */
    public interface Handler<T> {
        void handle(Object context, T data);
    }

    /** Whether the signed-in user may act on the target in this chat. */
    public interface ActionChecker {
        boolean check(ChatRef chat, User target);
    }

    /** Whether the chat's input bar may be shown. */
    public interface InputChecker {
        boolean isAllowed();
    }

    private Handler<AttendeeData> attendeeHandler;
    private Handler<ActionRequest> actionSender;
    private Handler<Room> meetHandler;
    private ActionChecker actionChecker;
    private InputChecker inputChecker;
    private Function1<Object, Unit> dismissAction;

    public Handler<AttendeeData> getAttendeeHandler() {
        return attendeeHandler;
    }

    public Handler<ActionRequest> getActionSender() {
        return actionSender;
    }

    public Handler<Room> getMeetHandler() {
        return meetHandler;
    }

    public ActionChecker getActionChecker() {
        return actionChecker;
    }

    public InputChecker getInputChecker() {
        return inputChecker;
    }

    /** Closes the chat screen for the embedding app. */
    public Function1<Object, Unit> getDismissAction() {
        return dismissAction;
    }

    private final ChatRef chat;
    private final boolean embedded;
    private InviteHandler inviteHandler;
    private State state;

    public MeetActionHandler(ChatRef chat, boolean embedded) {
        this.chat = chat;
        this.embedded = embedded;
    }

    public MeetActionHandler(ChatRef chat) {
        this(chat, false);
    }

    /** How the chat's pages are annotated; null until the screen sets it. */
    private AnnotationConfig annotationConfig;

    public void setAnnotationConfig(AnnotationConfig config) {
        annotationConfig = config;
    }

    /** Drops the handlers and settings, once the screen is gone. */
    public void dispose() {
        inviteHandler = null;
        state = null;
        attendeeHandler = null;
        actionSender = null;
        meetHandler = null;
        actionChecker = null;
        inputChecker = null;
        dismissAction = null;
        annotationConfig = null;
    }

    public ChatRef getChat() {
        return chat;
    }

    /** Opens the chat at that feed: scrolls its screen when it shows, else starts it at the feed. */
    public void openFeed(String feedSequence) {
        if (fragment instanceof BinderFragment) {
            ((BinderFragment) fragment).scrollToFeedById(feedSequence);
            return;
        }
        UserBinder binder = BinderMapper.toBinder(chat.getId());
        start(OpenChat.ChatActivity.getStartIntentWithFeed(
                AppContext.getContext(), binder, Long.parseLong(feedSequence), null));
    }

    /** A document picked elsewhere (the action items list) opens in this chat. */
    public void notifyOpened(String documentId) {
        openDocument(documentId);
    }

    /** A to-do picked elsewhere: the chat shows its feed. */
    public void notifyFocused(String feedSequence) {
        openFeed(feedSequence);
    }

    /** Opens one of the chat's files on its pages. */
    public void openBinderFile(String fileId) {
        openItem(new BinderFile(chat.getId(), fileId));
    }

    /** Opens one of the chat's signature documents on its pages. */
    public void openDocument(String documentId) {
        Document2 document = new Document2();
        document.setObjectId(chat.getId());
        document.setItemId(documentId);
        openItem(document);
    }

    private void openItem(Item item) {
        Room room = new Room();
        room.setObjectId(chat.getId());
        start(PagerActivity.getDefaultIntent(AppContext.getContext(), room, item));
    }

    private static void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getContext().startActivity(intent);
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public InviteHandler getInviteHandler() {
        return inviteHandler;
    }

    public void setResendInviteHandler(InviteHandler handler) {
        inviteHandler = handler;
    }

    /** Told of content the chat's interactors create (null until the screen sets one). */
    private ContentListener contentListener;

    public ContentListener getListener() {
        return contentListener;
    }

    public void setListener(ContentListener listener) {
        contentListener = listener;
    }

    public State getState() {
        return state;
    }

    public void setVisibilityCheck(State check) {
        state = check;
    }

    /** Told of the members who join, leave or change in the chat (qg.BinderEvent of a Type). */
    public interface EventListener {
        void onEvent(List<BinderEvent> events);

        /** A comment on one of the chat's pages was edited (the host app may act on it). */
        void onEvent(Object source, EditEvent edit);
    }

    /** Takes over the screen's back request when the chat is embedded in a host's screen. */
    public interface TriggerListener {
        void onTriggered(Object source);
    }

    private EventListener eventListener;
    private TriggerListener otherListener;
    private final List<AnnotationItem> pendingItems = new ArrayList<>();

    public EventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public TriggerListener getOtherListener() {
        return otherListener;
    }

    /** The content listener the chat's presenters hand to their content services. */
    public ContentListener getProvider() {
        return contentListener;
    }

    public AnnotationConfig getConfig() {
        return annotationConfig;
    }

    /** The chat's annotation session settings (the same config). */
    public AnnotationConfig getSession() {
        return annotationConfig;
    }

    /** Conversations the chat refers to (a signed document's binder ...), in the order added. */
    public static class BinderRefs {
        private final List<ChatRef> refs = new ArrayList<>();

        public void addBinderRef(ChatRef ref) {
            if (ref != null && !refs.contains(ref)) refs.add(ref);
        }
    }

    private final BinderRefs binderRefs = new BinderRefs();

    public BinderRefs getChatBinderRef() {
        return binderRefs;
    }

    /** Annotations made in the chat's pages and not yet saved. */
    public List<AnnotationItem> getPendingItems() {
        return pendingItems;
    }

    /** Told when the chat hides messages older than the plan's history keeps. */
    public interface HistoryLimitListener {
        void onHistoryLimitReached(long days);
    }

    private HistoryLimitListener historyLimitListener;

    public HistoryLimitListener getHistoryLimitListener() {
        return historyLimitListener;
    }

    public AnnotationConfig getAnnotationConfig() {
        return annotationConfig;
    }

    /** Opens the to-do with that sequence number of this chat in the to-do screen. */
    public void openTodo(String sequence) {
        String itemId = findItem("todos", sequence);
        if (itemId == null) {
            return;
        }
        BinderTodoVO vo = new BinderTodoVO();
        vo.setObjectId(chat.getId());
        vo.setItemId(itemId);
        open("todo.TodoDetailsFragment", BinderTodoVO.NAME, vo);
    }

    /** Opens the signature document (by item id or sequence) of this chat in its status screen. */
    public void openSignature(String signatureId) {
        String itemId = findItem("signatures", signatureId);
        if (itemId == null) {
            return;
        }
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId(chat.getId());
        vo.setItemId(itemId);
        vo.setSignFile(true);
        open(SignStatusFragment.class.getName(), "BinderFileVO", vo);
    }

    /** The id of the item of this chat's list whose id or sequence number is idOrSequence. */
    private String findItem(String list, String idOrSequence) {
        if (chat == null || idOrSequence == null) {
            return null;
        }
        ApiClient api = ClientFactory.getApiClient();
        String boardId = chat.getId();
        for (String id : api.getStringListProperty(boardId, "", list)) {
            if (idOrSequence.equals(id) || idOrSequence.equals(String.valueOf(api.getLongProperty(boardId, id, "sequence")))) {
                return id;
            }
        }
        return null;
    }

    private void open(String fragment, String voName, Object vo) {
        Bundle args = new Bundle();
        args.putParcelable(voName, ParcelUtils.wrap(vo));
        Context context = AppContext.getCurrentActivity();
        ActivityNavigator.startStackActivityWithTag(
                context != null ? context : AppContext.getContext(),
                MXStackActivity.class, fragment, args, fragment);
    }

    private ChatConfig chatPermission;

    /** What the conversation's chat allows (adding files, copying, editing); null for the defaults. */
    public ChatConfig getChatPermission() {
        return chatPermission;
    }

    public void setChatPermission(ChatConfig chatPermission) {
        this.chatPermission = chatPermission;
    }

    public void setChatOptions(ChatConfig options) {
        setChatPermission(options);
    }

    /** The chat's screen while it shows (createFragment, or the one a host put in its place). */
    private Fragment fragment;

    /** A conversation screen for the chat (its binder under "UserBinderVO"). */
    public Fragment createFragment() {
        Bundle args = new Bundle();
        if (chat instanceof ChatBinderRef) {
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(
                    UserBinderVO.fromUserBinder(((ChatBinderRef) chat).getUserBinder())));
        }
        fragment = new BinderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void replaceFragment(Fragment replacement) {
        fragment = replacement;
    }

    /** Shows the tab of that type (0 to 3) of the chat's screen. */
    public void switchTab(int tabId) {
        if (fragment instanceof BinderFragment) {
            ((BinderFragment) fragment).switchToTab(tabId);
        }
    }
}

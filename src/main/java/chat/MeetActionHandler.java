package chat;

import app.chat.ChatRef;
import app.model.User;

/**
 * Handles the member actions of one chat (registered in ControllerRegistry as "ChatController"):
 * who may be sent an invitation again, and whether the chat is still shown. It is the
 * ChatController too, as the flow screens read the same key (its import listener, chat config).
 */
public class MeetActionHandler extends com.belrazo.binder.ui.chat.ChatController {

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

    private Handler<sdk.AttendeeData> attendeeHandler;
    private Handler<action.ActionRequest> actionSender;
    private Handler<app.model.Room> meetHandler;
    private ActionChecker actionChecker;
    private InputChecker inputChecker;
    private kotlin.jvm.functions.Function1<Object, kotlin.Unit> dismissAction;

    public Handler<sdk.AttendeeData> getAttendeeHandler() {
        return attendeeHandler;
    }

    public Handler<action.ActionRequest> getActionSender() {
        return actionSender;
    }

    public Handler<app.model.Room> getMeetHandler() {
        return meetHandler;
    }

    public ActionChecker getActionChecker() {
        return actionChecker;
    }

    public InputChecker getInputChecker() {
        return inputChecker;
    }

    /** Closes the chat screen for the embedding app. */
    public kotlin.jvm.functions.Function1<Object, kotlin.Unit> getDismissAction() {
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
    private config.AnnotationConfig annotationConfig;

    public void setAnnotationConfig(config.AnnotationConfig config) {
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
        if (fragment instanceof com.belrazo.binder.ui.conversation.BinderFragment) {
            ((com.belrazo.binder.ui.conversation.BinderFragment) fragment).scrollToFeedById(feedSequence);
            return;
        }
        app.model.UserBinder binder = app.user.BinderMapper.toBinder(chat.getId());
        start(com.belrazo.mepsdk.domain.OpenChat.ChatActivity.getStartIntentWithFeed(
                app.core.AppContext.getContext(), binder, Long.parseLong(feedSequence), null));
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
        openItem(new app.model.BinderFile(chat.getId(), fileId));
    }

    /** Opens one of the chat's signature documents on its pages. */
    public void openDocument(String documentId) {
        app.model.Document2 document = new app.model.Document2();
        document.setObjectId(chat.getId());
        document.setItemId(documentId);
        openItem(document);
    }

    private void openItem(app.model.Item item) {
        app.model.Room room = new app.model.Room();
        room.setObjectId(chat.getId());
        start(com.belrazo.binder.ui.pageview.PagerActivity.getDefaultIntent(app.core.AppContext.getContext(), room, item));
    }

    private static void start(android.content.Intent intent) {
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        app.core.AppContext.getContext().startActivity(intent);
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
    private app.content.ContentListener contentListener;

    public app.content.ContentListener getListener() {
        return contentListener;
    }

    public void setListener(app.content.ContentListener listener) {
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
        void onEvent(java.util.List<qg.BinderEvent> events);

        /** A comment on one of the chat's pages was edited (the host app may act on it). */
        void onEvent(Object source, event.EditEvent edit);
    }

    /** Takes over the screen's back request when the chat is embedded in a host's screen. */
    public interface TriggerListener {
        void onTriggered(Object source);
    }

    private EventListener eventListener;
    private TriggerListener otherListener;
    private final java.util.List<annotation.AnnotationItem> pendingItems = new java.util.ArrayList<>();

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
    public app.content.ContentListener getProvider() {
        return contentListener;
    }

    public config.AnnotationConfig getConfig() {
        return annotationConfig;
    }

    /** The chat's annotation session settings (the same config). */
    public config.AnnotationConfig getSession() {
        return annotationConfig;
    }

    /** Conversations the chat refers to (a signed document's binder ...), in the order added. */
    public static class BinderRefs {
        private final java.util.List<ChatRef> refs = new java.util.ArrayList<>();

        public void addBinderRef(ChatRef ref) {
            if (ref != null && !refs.contains(ref)) refs.add(ref);
        }
    }

    private final BinderRefs binderRefs = new BinderRefs();

    public BinderRefs getChatBinderRef() {
        return binderRefs;
    }

    /** Annotations made in the chat's pages and not yet saved. */
    public java.util.List<annotation.AnnotationItem> getPendingItems() {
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

    public config.AnnotationConfig getAnnotationConfig() {
        return annotationConfig;
    }

    /** Opens the to-do with that sequence number of this chat in the to-do screen. */
    public void openTodo(String sequence) {
        String itemId = findItem("todos", sequence);
        if (itemId == null) {
            return;
        }
        com.belrazo.binder.ui.vo.BinderTodoVO vo = new com.belrazo.binder.ui.vo.BinderTodoVO();
        vo.setObjectId(chat.getId());
        vo.setItemId(itemId);
        open("todo.TodoDetailsFragment", com.belrazo.binder.ui.vo.BinderTodoVO.NAME, vo);
    }

    /** Opens the signature document (by item id or sequence) of this chat in its status screen. */
    public void openSignature(String signatureId) {
        String itemId = findItem("signatures", signatureId);
        if (itemId == null) {
            return;
        }
        com.belrazo.binder.ui.vo.BinderFileVO vo = new com.belrazo.binder.ui.vo.BinderFileVO();
        vo.setObjectId(chat.getId());
        vo.setItemId(itemId);
        vo.setSignFile(true);
        open(app.sign.decline.SignStatusFragment.class.getName(), "BinderFileVO", vo);
    }

    /** The id of the item of this chat's list whose id or sequence number is idOrSequence. */
    private String findItem(String list, String idOrSequence) {
        if (chat == null || idOrSequence == null) {
            return null;
        }
        app.api.ApiClient api = app.core.ClientFactory.getApiClient();
        String boardId = chat.getId();
        for (String id : api.getStringListProperty(boardId, "", list)) {
            if (idOrSequence.equals(id) || idOrSequence.equals(String.valueOf(api.getLongProperty(boardId, id, "sequence")))) {
                return id;
            }
        }
        return null;
    }

    private void open(String fragment, String voName, Object vo) {
        android.os.Bundle args = new android.os.Bundle();
        args.putParcelable(voName, parcel.ParcelUtils.wrap(vo));
        android.content.Context context = app.core.AppContext.getCurrentActivity();
        com.belrazo.binder.ui.util.ActivityNavigator.startStackActivityWithTag(
                context != null ? context : app.core.AppContext.getContext(),
                com.belrazo.binder.ui.common.MXStackActivity.class, fragment, args, fragment);
    }

    private app.chat.ChatConfig chatPermission;

    /** What the conversation's chat allows (adding files, copying, editing); null for the defaults. */
    public app.chat.ChatConfig getChatPermission() {
        return chatPermission;
    }

    public void setChatPermission(app.chat.ChatConfig chatPermission) {
        this.chatPermission = chatPermission;
    }

    public void setChatOptions(app.chat.ChatConfig options) {
        setChatPermission(options);
    }

    /** The chat's screen while it shows (createFragment, or the one a host put in its place). */
    private androidx.fragment.app.Fragment fragment;

    /** A conversation screen for the chat (its binder under "UserBinderVO"). */
    public androidx.fragment.app.Fragment createFragment() {
        android.os.Bundle args = new android.os.Bundle();
        if (chat instanceof app.chat.ChatBinderRef) {
            args.putParcelable("UserBinderVO", parcel.ParcelUtils.wrap(
                    com.belrazo.binder.ui.vo.UserBinderVO.fromUserBinder(((app.chat.ChatBinderRef) chat).getUserBinder())));
        }
        fragment = new com.belrazo.binder.ui.conversation.BinderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void replaceFragment(androidx.fragment.app.Fragment replacement) {
        fragment = replacement;
    }

    /** Shows the tab of that type (0 to 3) of the chat's screen. */
    public void switchTab(int tabId) {
        if (fragment instanceof com.belrazo.binder.ui.conversation.BinderFragment) {
            ((com.belrazo.binder.ui.conversation.BinderFragment) fragment).switchToTab(tabId);
        }
    }
}

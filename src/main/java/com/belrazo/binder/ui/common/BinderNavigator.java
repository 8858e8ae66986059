package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import app.binder.view.MultiPageFragment;
import app.call.CallRecord;
import app.config.AppServices;
import app.config.FeatureFlags;
import app.flow2.FileMenuOptions;
import app.model.Attachment;
import app.model.Binder2;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Flow;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SigningRequest;
import app.model.Task;
import app.model.Transaction;
import app.model.User;
import app.model.UserBinder;
import app.user.BinderMapper;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import event.BusEvent;
import media.MediaInfo;
import model.BinderFeed;
import model.BinderFolder;
import parcel.ParcelUtils;
import zoom.ZoomLink;

/**
 * Maps the kinds of screen the app opens to the activity classes that show them, so shared code
 * never names a screen of another module: a module registers its activity for a type at start-up
 * (SessionApp registers 22, 23, 26 ...), and callers ask for the class by type. Type 8, the stack
 * container that hosts a fragment, is MXStackActivity unless registered otherwise.
 */
public final class BinderNavigator {

    private static final String TAG = "BinderNavigator";

    /** The container activity that hosts one fragment named in its intent. */
    public static final int TYPE_STACK = 8;

    private static final SparseArray<Class<? extends Activity>> REGISTRY = new SparseArray<>();

    private BinderNavigator() {
    }

    /** The meet screen closed: the meet goes on without it in front. */
    public static void onMeetClosed() {
        LiveMeetManager.getInstance().setUIVisible(false);
    }

    /** Back to the landing screen, closing the activity. */
    public static void backToHome(Activity activity) {
        FeatureFlags.openMainPage(activity);
        activity.finish();
    }

    static {
        // The page viewer of this module, unless a white-label build registers its own.
        REGISTRY.put(7, PagerActivity.class);
        // The live meet screen, which the ongoing-meet notification (MeetWorker) opens.
        REGISTRY.put(4, LiveMeetActivity.class);
    }

    /** The open binder screen that takes uploads handed to it from elsewhere (a chat's shared files). */
    public interface UploadTarget {
        void uploadUris(List<Uri> uris, BinderFolder folder);

        void onUploadEvent(BusEvent event);
    }

    private static WeakReference<UploadTarget> current = new WeakReference<>(null);

    public static UploadTarget getCurrent() {
        return current.get();
    }

    public static synchronized void register(int type, Class<? extends Activity> activityClass) {
        REGISTRY.put(type, activityClass);
    }

    /** The activity registered for type; the stack container when none is. */
    public static synchronized Class<? extends Activity> getActivityClass(int type) {
        Class<? extends Activity> cls = REGISTRY.get(type);
        if (cls == null) {
            if (type != TYPE_STACK) {
                Log.w(TAG, "getActivityClass: nothing registered for type {}, using the stack container", type);
            }
            cls = MXStackActivity.class;
        }
        return cls;
    }

    /** The registered activity that is cls or extends it (a white-label build's own); else cls. */
    public static synchronized Class<? extends Activity> getActivityClass(Class<? extends Activity> cls) {
        for (int i = 0; i < REGISTRY.size(); i++) {
            if (cls.isAssignableFrom(REGISTRY.valueAt(i))) {
                return REGISTRY.valueAt(i);
            }
        }
        return cls;
    }

    public static Class<? extends Activity> activityClass(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getContainerClass(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getContainerId(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> containerFor(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getContainerType(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> forViewType(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> typeForId(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getStackId(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getStackType(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getStackActivityClass(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getTransitionFlags(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getActionCode(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getNavigationOptions(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getFragmentKey(int type) {
        return getActivityClass(type);
    }

    public static Class<? extends Activity> getTargetActivity(int type) {
        return getActivityClass(type);
    }

    /** Shows fragmentClass in the stack container. */
    public static void showFragment(Context context, Class<?> fragmentClass, Bundle args) {
        ActivityNavigator.startFragment(context, getActivityClass(TYPE_STACK), fragmentClass, args);
    }

    /**
     * Starts a meet now with "arg_default_meet_topic", invites the "invitees" (wrapped
     * UserObjectVOs) by email, and opens the live meet screen.
     */
    public static void startMeet(Context context, Bundle args) {
        Bundle extras = args == null ? new Bundle() : args;
        LiveMeetManager manager = LiveMeetManager.getInstance();
        manager.startMeetWithKey(extras.getString("arg_default_meet_topic"), null,
                new LiveMeetManager.StartSessionCallback() {
                    @Override
                    public void onSuccess(String sessionKey) {
                        List<UserObjectVO> invitees =
                                ParcelUtils.unwrap((Object) extras.getParcelable("invitees"));
                        List<String> emails = new ArrayList<>();
                        if (invitees != null) {
                            for (UserObjectVO vo : invitees) {
                                String email = vo.toUserObject().getEmail();
                                if (email != null && !email.isEmpty()) emails.add(email);
                            }
                        }
                        if (!emails.isEmpty()) {
                            manager.inviteToMeet2(null, emails, null, null, null, null, null, null);
                        }
                        open(context, LiveMeetActivity.class, extras);
                    }
                });
    }

    /** Opens the screen of a call that was started (the peer under "call_peer_user"). */
    public static void startCall(Context context, String sessionKey, Bundle args) {
        Bundle extras = args == null ? new Bundle() : new Bundle(args);
        if (sessionKey != null) {
            extras.putString("session_key", sessionKey);
        }
        open(context, LiveMeetActivity.class, extras);
    }

    /** Opens the Zoom instant meet screen (app.meet.ui.InstantCallFragment) in the stack. */
    public static void startZoomMeet(Context context, Bundle args) {
        // the user's linked Zoom account makes the meeting (a contact's profile names none)
        if (!args.containsKey("client_token")) args.putParcelable("client_token", ZoomLink.clientToken());
        ActivityNavigator.startFragmentByName(context, getActivityClass(TYPE_STACK), "app.meet.ui.InstantCallFragment", args, null);
    }

    /**
     * Opens the meet editor on meet in the stack: for a Zoom meet the Zoom editor
     * (app.meet.ui.EditMeetFragment, extras carry its "client_token"), else the meet's own
     * (app.jalvimex.JalviMexEditFragment).
     */
    public static void editMeet(Context context, UserBinder meet, Bundle extras) {
        Bundle args = extras == null ? new Bundle() : new Bundle(extras);
        args.putParcelable(UserBinderVO.NAME,
                ParcelUtils.wrap(UserBinderVO.fromUserBinder(meet)));
        String editor = TextUtils.isEmpty(meet.getVendorMeetId())
                ? "app.jalvimex.JalviMexEditFragment" : "app.meet.ui.EditMeetFragment";
        ActivityNavigator.startFragmentByName(context, getActivityClass(TYPE_STACK), editor, args, null);
    }

    /** Opens the meeting scheduler (app.meet.ui.ZoomSchedulerFragment) in the stack. */
    public static void scheduleMeet(Context context, Bundle args) {
        ActivityNavigator.startFragmentByName(context, getActivityClass(TYPE_STACK), "app.meet.ui.ZoomSchedulerFragment", args, null);
    }

    /** The activity that shows a flow, registered by the flow screens' part. */
    public static final int TYPE_FLOW = 9;

    /** Opens the flow's screen with its binder and item ids, plus extras. */
    public static void openFlow(Context context, Flow flow, Bundle extras) {
        Bundle args = extras == null ? new Bundle() : new Bundle(extras);
        args.putString("binder_id", flow.getObjectId());
        args.putString("flow_id", flow.getItemId());
        open(context, getActivityClass(TYPE_FLOW), args);
    }

    /** Opens the live meet screen for a call that was answered. */
    public static void openCallScreen(Context context, CallRecord call, Bundle extras) {
        Bundle args = extras == null ? new Bundle() : new Bundle(extras);
        args.putParcelable("call_item", call);
        open(context, LiveMeetActivity.class, args);
    }

    /** A chat's settings screen (its members, name ...); the chat rides under "chat" (a wrapped UserBinderVO). */
    public static final int TYPE_SETTINGS = 10;
    /** A meeting's details screen. */
    public static final int TYPE_MEET = 11;

    public static void openSettings(Context context, Bundle args) {
        open(context, getActivityClass(TYPE_SETTINGS), args);
    }

    /** Opens the meeting that media points at. */
    public static void openMedia(Context context, MediaInfo media, Bundle extras) {
        Bundle args = extras == null ? new Bundle() : new Bundle(extras);
        args.putString("binder_id", media.getMeet().getBoardId());
        args.putString("session_key", media.getSessionKey());
        open(context, getActivityClass(TYPE_MEET), args);
    }

    /** The page viewer (PagerActivity registers itself for it). */
    public static final int TYPE_PAGES = 7;

    /** Opens the binder's page viewer on page (a page's details screen names it so). */
    public static void openFlow(Context context, Room binder, Page page) {
        openPage(context, binder, page);
    }

    /** Opens the page viewer of binder on page. */
    public static void openPage(Context context, Room binder, Page page) {
        openPageWithOptions(context, binder, page, false, false, false);
    }

    /**
     * Opens the page viewer on page with its comments shown at once (autoEnableComment), position
     * comments allowed, and the page only viewed (not annotated).
     */
    public static void openPageWithOptions(Context context, Room binder, Page page,
                                           boolean showComments, boolean positionComments, boolean viewOnly) {
        if (binder == null || page == null) {
            return;
        }
        BinderPageVO vo = new BinderPageVO();
        vo.setObjectId(binder.getObjectId());
        vo.setItemId(page.getId());
        Bundle args = new Bundle();
        args.putString("binderId", binder.getObjectId());
        args.putParcelable("entity", ParcelUtils.toParcelable(vo));
        args.putBoolean("autoEnableComment", showComments);
        args.putBoolean("extra_can_do_position_comments", positionComments);
        args.putBoolean("extra_is_view_only", viewOnly);
        open(context, getActivityClass(TYPE_PAGES), args);
    }

    /** Brings up the live meet screen of the meet just started (nothing when none is going on). */
    public static void startJalviMex(Context context, Bundle extras) {
        if (LiveMeetManager.isMeetInProgress()) {
            open(context, LiveMeetActivity.class, extras);
        }
    }

    /** A person's profile; extras ride along (e.g. "call_peer_user", the person to call). */
    public static void openProfile(Context context, User user, Bundle extras) {
        Intent intent = user != null
                ? ProfileDetailsActivity.createIntent(context, user)
                : new Intent(context, ProfileDetailsActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens activityClass with args as its extras. */
    public static void open(Context context, Class<? extends Activity> activityClass, Bundle args) {
        Intent intent = new Intent(context, activityClass);
        if (args != null) {
            intent.putExtras(args);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens a file of the given binder on its pages (the page grid). */
    /** Opens a binder file, or the file a page belongs to. */
    public static void openItem(Context context, Room binder, Item item) {
        BinderFile file = item instanceof Page ? ((Page) item).getFile()
                : item instanceof BinderFile ? (BinderFile) item : null;
        if (file != null) openFile(context, binder, file);
    }

    /** Opens the file in the page viewer (the activity of TYPE_PAGES, PagerActivity's intent). */
    public static void openFile(Context context, Room binder, BinderFile file) {
        context.startActivity(PagerActivity.getDefaultIntent(context, binder, file));
    }

    /**
     * Opens a file on its pages with the caller's extras (view-only, position comments ...), the
     * folder it was picked in and the conversation it is used for (the content library).
     */
    public static void openFile(Context context, Room binder, BinderFile file, boolean justCreated,
                                String destBinderId, BinderFolderVO folder, Bundle extras) {
        Bundle args = new Bundle();
        if (extras != null) args.putAll(extras);
        args.putString("dest_binder_id", destBinderId);
        args.putParcelable("BinderFolderVO", ParcelUtils.wrap(folder));
        openWithExtras(context, binder.getObjectId(), file, args);
    }

    /**
     * Opens an e-sign template of the library on its pages; the extras say which conversation it
     * is sent in; justCreated and editable go along as extras.
     */
    public static void openTemplate(Context context, Room binder, BinderFile document,
                                    boolean justCreated, boolean editable, Bundle extras) {
        Bundle args = new Bundle();
        if (extras != null) args.putAll(extras);
        args.putBoolean("extra_is_template", true);
        args.putBoolean("extra_just_created", justCreated);
        args.putBoolean("extra_is_editable", editable);
        openWithExtras(context, binder.getObjectId(), document, args);
    }

    /**
     * Opens a page or file attached to an action (a transaction's attachment) on its pages, with
     * the menu options it shows there and how it was reached: just this file, view only, a
     * transaction's terms, from the transaction overview, with the more button.
     */
    public static void showFileMenu(Context context, Room binder, Transaction transaction,
                                    Item item, FileMenuOptions options, boolean justShowThisFile,
                                    boolean viewOnly, boolean isTc, boolean fromOverview, boolean showMoreButton) {
        BinderFile file = item instanceof Page ? ((Page) item).getFile()
                : item instanceof BinderFile ? (BinderFile) item : null;
        if (binder == null || file == null) return;
        Bundle args = new Bundle();
        if (transaction != null) args.putString("transaction_id", transaction.getId());
        if (options != null) args.putParcelable("MandatoryReadAttachmentVO.KEY", options);
        args.putBoolean("extra_just_show_this_file", justShowThisFile);
        args.putBoolean("extra_is_view_only", viewOnly);
        args.putBoolean("extra_is_transaction_tc", isTc);
        args.putBoolean("extra_is_from_transaction_overview", fromOverview);
        args.putBoolean("extra_is_show_more_button", showMoreButton);
        openWithExtras(context, binder.getObjectId(), file, args);
    }

    /** Opens a file uploaded for an action (a file request's) from the action's screen, as showFileMenu does. */
    public static void openBinderFile(Context context, Room binder, Transaction transaction,
                                      Item item, FileMenuOptions options, boolean justShowThisFile,
                                      boolean viewOnly, boolean isTc, boolean fromOverview, boolean showMoreButton) {
        if (binder != null && binder.getObjectId() == null && transaction != null) {
            binder.setBinderId(transaction.getBinderId());
        }
        showFileMenu(context, binder, transaction, item, options, justShowThisFile, viewOnly, isTc, fromOverview, showMoreButton);
    }

    private static void openWithExtras(Context context, String binderId, BinderFile file, Bundle args) {
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId(binderId);
        vo.setItemId(file.getId());
        args.putParcelable("vo", ParcelUtils.wrap(vo));
        ActivityNavigator.openStackActivity(context, MXStackActivity.class,
                MultiPageFragment.class, args);
    }

    /** Opens a file from its feed (feedSequence names the feed it was posted with); a sign document opens as openDocument opens it. */
    public static void openBinderFile(Context context, Room binder, BinderFile file, boolean justCreated, long feedSequence) {
        if (file instanceof Document2) {
            openDocument(context, binder.getId(), file, 0, feedSequence);
            return;
        }
        openBinderFile(context, binder, file, justCreated);
    }

    /** Opens a file just made (a new whiteboard) or picked, on its pages. */
    public static void openBinderFile(Context context, Room binder, BinderFile file, boolean justCreated) {
        openFile(context, binder, file);
    }

    /** Opens a signature document of the binder on its pages. */
    public static void openSignature(Context context, String binderId, BinderFile document) {
        openDocument(context, binderId, document, 0, 0L);
    }

    /** Opens a document of the binder on its pages, saying where it was opened from and its feed. */
    /** Opens the conversation's document (from its feed when fromFeed), at the feed given. */
    public static void openBinder(Context context, Room binder, Document2 document, boolean fromFeed, long feedSequence) {
        if (binder == null || document == null) return;
        openDocument(context, binder.getId(), document, fromFeed ? 1 : 0, feedSequence);
    }

    /** Opens the conversation at the feed (a message, a file post ...). */
    public static void open(Context context, BinderFeed feed, Bundle extras) {
        if (feed == null) return;
        AppServices.openBinder(feed.getBinderId(), feed.getFeedSequence(), extras);
    }

    /** As open, shown over the current screen. */
    public static void openAsPopup(Context context, BinderFeed feed, Bundle extras) {
        Bundle args = extras != null ? extras : new Bundle();
        args.putBoolean("as_popup", true);
        open(context, feed, args);
    }

    public static void openDocument(Context context, Room binder, BinderFile document, boolean fromFeed) {
        openDocument(context, binder.getId(), document, fromFeed ? 1 : 0, 0);
    }

    public static void openDocument(Context context, String binderId, BinderFile document, int from, long feedSequence) {
        if (document instanceof Document2) {
            // a sign document opens on the pages screen: to sign when it is my turn, else to view
            SigningRequest signee = ((Document2) document).getFirstPendingSignee();
            boolean myTurn = ((Document2) document).getStatus() == 20 && signee != null && signee.getActor() != null && signee.getActor().isSelf();
            Bundle extras = new Bundle();
            extras.putInt("arg_start_from_tag", from);
            extras.putLong("feed_sequence", feedSequence);
            context.startActivity(PagerActivity.getSignStartIntent(context, new Room(binderId), document,
                    myTurn ? PagerActivity.SignMode.SIGN : PagerActivity.SignMode.VIEW, false, false, extras));
            return;
        }
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId(binderId);
        vo.setItemId(document.getId());
        Bundle args = new Bundle();
        args.putParcelable("vo", ParcelUtils.wrap(vo));
        args.putInt("arg_start_from_tag", from);
        args.putLong("feed_sequence", feedSequence);
        ActivityNavigator.openStackActivity(context, MXStackActivity.class,
                MultiPageFragment.class, args);
    }

    public static void openSignatureFile(Context context, String binderId, BinderFile document) {
        openSignature(context, binderId, document);
    }

    /** Opens a signature document to sign, reached from (from) the feed entry feedSequence. */
    public static void openSignRequest(Context context, String binderId, BinderFile document, int from, long feedSequence) {
        openSignatureFileWithFeed(context, binderId, document, from, feedSequence);
    }

    /** Opens a file in the folder it was found in, reached from the feed entry feedSequence. */
    public static void openBinderFolder(Context context, Room binder, BinderFile file, boolean justCreated,
                                        long feedSequence, BinderFolderVO folder) {
        Bundle extras = new Bundle();
        extras.putLong("feed_sequence", feedSequence);
        openFile(context, binder, file, justCreated, null, folder, extras);
    }

    public static void openSignatureFileWithFeed(Context context, String binderId, BinderFile document, int from, long feedSequence) {
        openDocument(context, binderId, document, from, feedSequence);
    }

    public static void openFlowWithArgs(Context context, Flow flow, Bundle extras) {
        openFlow(context, flow, extras);
    }

    /** Opens the binder clip recorder (the pager, type 7) to record a clip into the binder's folder. */
    public static void startBinderClip(Context context, UserBinder binder, Attachment folder) {
        Class<? extends Activity> cls = getActivityClass(7);
        if (context == null || binder == null || cls == null) {
            return;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra("binderId", binder.getBoardId());
        intent.putExtra("binder-clip", true);
        if (folder != null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(folder);
            intent.putExtra("folder", ParcelUtils.toParcelable(vo));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens a file posted in the chat from its feed, on its pages. */
    public static void openFeed(Context context, Room binder, BinderFile file, boolean fromFeed,
                                boolean showComments, boolean justCreated) {
        openBinderFile(context, binder, file, justCreated);
    }

    /** Opens a page's file (or a file) of the binder on its pages. */
    public static void openDocument(Context context, Room binder, Item item) {
        openItem(context, binder, item);
    }

    /** Opens the flow's screen; keepKeyboard leaves the keyboard as it is. */
    public static void openFlow(Context context, Flow flow, boolean keepKeyboard) {
        Bundle extras = new Bundle();
        extras.putBoolean("keep_keyboard", keepKeyboard);
        openFlow(context, flow, extras);
    }

    /**
     * Opens the call screen for a call through an outside meeting service (args: the peer under
     * "call_peer_user", the conversation under "UserBinderVO").
     */
    public static void startZoomCall(Context context, Bundle args) {
        startCall(context, null, args);
    }

    /** Opens the call screen for a one-to-one call (the peer in args under "call_peer_user"). */
    public static void startAudioCall(Context context, String sessionKey, Bundle args) {
        startCall(context, sessionKey, args);
    }

    /** Opens the flow picked in the binder's list. */
    public static void openFlowSelected(Context context, Flow flow, boolean fromList, boolean keepKeyboard) {
        Bundle extras = new Bundle();
        extras.putBoolean("from_list", fromList);
        extras.putBoolean("keep_keyboard", keepKeyboard);
        openFlow(context, flow, extras);
    }

    /** Opens a signature document of the binder (from a link or a feed) on its pages. */
    public static void shareDocument(Activity activity, String binderId, Document2 document) {
        openSignature(activity, binderId, document);
    }

    /** Opens a board (a meeting's board ...) as a conversation. */
    public static void openBinder(Context context, Binder2 binder, boolean keepKeyboard) {
        if (context == null || binder == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean("keep_keyboard", keepKeyboard);
        new OpenChat(context, extras).openBinder(BinderMapper.toBinder(binder.getObjectId()));
    }

    /** Opens the object a to-do feed refers to (its attachment). */
    public static void openTodo(Context context, Room binder, Task todo, Item related) {
        openItem(context, binder != null ? binder : new Room(todo != null ? todo.getBinderId() : related.getBinderId()), related);
    }

    /** Opens the object a signature-document feed refers to. */
    public static void openForm(Context context, Room binder, Document2 form, Item related) {
        openItem(context, binder != null ? binder : new Room(form != null ? form.getBinderId() : related.getBinderId()), related);
    }

    /** Opens the object a transaction feed refers to. */
    public static void openTransaction(Context context, Room binder, Transaction transaction, Item related) {
        openItem(context, binder != null ? binder : new Room(transaction != null ? transaction.getBinderId() : related.getBinderId()), related);
    }

    /** Opens an object a to-do shows (its attachment); the flags say how the caller shows it. */
    public static void openObject(Context context, Room binder, Task todo, Item object,
                                  boolean fromTodo, boolean mocked, boolean keepKeyboard, boolean fromTag,
                                  boolean showComments, boolean editable) {
        openTodo(context, binder, todo, object);
    }
}

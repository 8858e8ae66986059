package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.mepsdk.account.AccountManager;
import com.talmelor.summitven.R;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import app.api.ApiClient;
import app.base.AppResources;
import app.config.FeatureFlags;
import app.data.TransactionManager;
import app.group.GroupManager;
import app.meet.PresenceApi;
import app.meet.PresenceManager;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.ServerInfo;
import app.model.UserBinder;
import org.greenrobot.eventbus.EventBus;
import config.AppConfig;
import core.AcdBoardManager;
import core.BinderExtraProvider;
import core.BinderUtils;
import core.ICalFactory;
import core.QuotaManager;
import download.Downloader;
import event.BusEvent;
import service.ServiceProvider;
import share.ShareManager;

/**
 * The app's context for code that has none at hand: the Application, its resources (strings,
 * plurals, dimensions, colours, drawables), its folders, the activity in front, and the app-wide
 * services.
 */
public final class AppContext {
    private static final AppContext INSTANCE = new AppContext();
    private static Application application;
    /** The app's id (its package), which names its notification channels. */
    public static String appId;
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private UserBinder currentUserBinder;
    private final GroupManager groupManager = new GroupManager();
    private PresenceManager presenceManager;
    private final BinderUtils binderUtils = new BinderUtils();

    private AppContext() {
    }

    /** Called once by the Application when it starts. */
    public static void init(Application app) {
        application = app;
        appId = app.getPackageName();
    }

    public static boolean isInitialized() {
        return application != null;
    }

    public static AppContext instance() {
        return getInstance();
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    private final ICalFactory iCalFactory = new ICalFactory();

    /** A key of the signed-in user's own settings (one per user on this device). */
    public String getUserKey() {
        String userId = ClientFactory.getDefault().getUserId();
        return "user_settings_" + (userId == null ? "" : userId);
    }

    /** Turns repeat rules to and from the iCalendar RRULE text meetings keep. */
    public ICalFactory getICalFactory() {
        return iCalFactory;
    }

    public ICalFactory getIcalFactory() {
        return iCalFactory;
    }

    public static AppContext getCore() {
        return getInstance();
    }

    /** The voice message player. */
    public static Downloader getPlayer() {
        return Downloader.getInstance(getContext());
    }

    public static Context getContext() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    /** The app's state and services, as most callers use it. */
    public static AppContext get() {
        return INSTANCE;
    }

    public static Application getAppInstance() {
        return application;
    }

    public static AppContext getAppState() {
        return INSTANCE;
    }

    public Application getApplication() {
        return application;
    }

    public static Context getApplicationContext() {
        return application;
    }

    public static String getPackageName() {
        return application.getPackageName();
    }

    // ---- resources ----

    public static String getString(int resId) {
        return application.getString(resId);
    }

    public static String getStringWithArg(int resId, String arg) {
        return getString(resId, arg);
    }

    public static String getString(int resId, Object... args) {
        return application.getString(resId, args);
    }

    public static String formatString(int resId, Object... args) {
        return application.getString(resId, args);
    }

    public static String getFormattedString(int resId, Object... args) {
        return application.getString(resId, args);
    }

    public static String getQuantityString(int resId, int quantity, Object... args) {
        return application.getResources().getQuantityString(resId, quantity, args);
    }

    public static String getPlurals(int resId, int quantity, Object... args) {
        return getQuantityString(resId, quantity, args);
    }

    public static String getPluralString(int resId, int quantity, Object... args) {
        return getQuantityString(resId, quantity, args);
    }

    public static int getDimensionPixelSize(int resId) {
        return application.getResources().getDimensionPixelSize(resId);
    }

    public static int getDimension(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int getDimenPixelSize(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static String getStringValue(int resId) {
        return getString(resId);
    }

    public static String format(int resId, Object... args) {
        return getString(resId, args);
    }

    public static int getDimensionPx(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int getColorValue(int resId) {
        return getColor(resId);
    }

    public static int getDimenPx(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static int getDimensionPixels(int resId) {
        return getDimensionPixelSize(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(application, resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(application, resId);
    }

    // ---- folders ----

    private static File dir(File parent, String name) {
        File d = new File(parent, name);
        d.mkdirs();
        return d;
    }

    public static File getTempDir() {
        return dir(application.getCacheDir(), "temp");
    }

    public static String getTempPath() {
        return getTempDir().getAbsolutePath();
    }

    /** The folder the app's logs are written to. */
    public static String getLogDir() {
        return dir(application.getFilesDir(), "logs").getPath();
    }

    public static File getDownloadDir() {
        return dir(application.getFilesDir(), "downloads");
    }

    /** The folder the app keeps its own working files in (signature field images ...). */
    public static String getBasePath() {
        return application.getFilesDir().getAbsolutePath();
    }

    /** The app's folders by use. */
    public static final class Storage {
        /** Where screen and page recordings are written. */
        public File getRecordDir() {
            return dir(application.getFilesDir(), "records");
        }
    }

    private static final Storage STORAGE = new Storage();

    public static Storage getStorage() {
        return STORAGE;
    }

    public String getDownloadsPath() {
        return getDownloadDir().getAbsolutePath();
    }

    /** What the host app adds to binder screens (its own file sources); null when it adds nothing. */
    private BinderExtraProvider extraProvider;

    public BinderExtraProvider getExtraProvider() {
        return extraProvider;
    }

    public void setExtraProvider(BinderExtraProvider provider) {
        extraProvider = provider;
    }

    // ---- the activity in front ----

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /** Keeps the screen of the activity in front awake (while media plays), or lets it sleep. */
    public void setKeepScreenOn(boolean on) {
        Activity activity = getCurrentActivity();
        if (activity != null && activity.getWindow() != null) {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    // ---- app-wide state and services ----

    /** Where the signed-in user's org (its Group2) is read and listened to. */
    public SessionManager getGroupProvider() {
        return getSession();
    }

    public SessionManager getSession() {
        return SessionManager.getInstance();
    }

    public SessionManager session() {
        return SessionManager.getInstance();
    }

    public SessionManager getUserSession() {
        return SessionManager.getInstance();
    }

    public Permissions getPermissions() {
        return new Permissions();
    }

    /** What the signed-in user may do. */
    public static class Permissions {
        /** Limited mode is read-only. */
        public boolean canSendMessage() {
            return !FeatureFlags.isLimitedMode();
        }
    }

    public BinderMember getCurrentUser() {
        return SessionManager.getInstance().getCurrentUser();
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public UserBinder getCurrentUserBinder() {
        return currentUserBinder;
    }

    public void setCurrentUserBinder(UserBinder binder) {
        currentUserBinder = binder;
    }

    private ChannelManager channelManager;
    private final CapabilityState capabilityState = new CapabilityState();

    /** What the signed-in user's org allows. */
    public CapabilityState getCapabilityState() {
        return capabilityState;
    }

    public CapabilityState getFeatures() {
        return capabilityState;
    }

    /** The address of the service's server. */
    public String getServerUrl() {
        return SessionManager.getInstance().getServerUrl();
    }

    /** The colour of the colour resource (a dialog button's, say). */
    public static int getMembership(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    /** What this build is (its product and the name it goes under). */
    public AppResources.ProductConfig getBuildConfig() {
        return AppResources.getInstance().getProductConfig();
    }

    /** Presence of the user's contacts, through the core client. */
    public PresenceApi getPresenceApi() {
        return getPresenceManager();
    }

    public CapabilityState getCapabilities() {
        return capabilityState;
    }

    /** The signed-in user's one-to-one conversations. */
    public synchronized ChannelManager getChannelManager() {
        if (channelManager == null) {
            channelManager = new ChannelManager();
        }
        return channelManager;
    }

    private static final ShareManager SHARE_MANAGER = new ShareManager();

    /** What other apps shared into this one, waiting for a conversation to go to. */
    public static ShareManager getShareManager() {
        return SHARE_MANAGER;
    }

    public OrgSettings getAppConfig() {
        return getConfig();
    }

    public OrgSettings getOrgConfig() {
        return getConfig();
    }

    /** The org's settings of the signed-in user. */
    public OrgSettings getSettings() {
        return new OrgSettings(SessionManager.getInstance().toJson());
    }

    private ApiClient presenceClient;

    private TransactionManager transactionManager;

    /** The transactions of the open conversation. */
    public synchronized TransactionManager getTransactionManager() {
        if (transactionManager == null) {
            transactionManager = new TransactionManager();
        }
        return transactionManager;
    }

    private final ServerInfo serverSettings = new ServerInfo();

    public ServerInfo getServerSettings() {
        return serverSettings;
    }

    public synchronized PresenceManager getPresenceManager() {
        // A new core client (another account, a new session) gets its own presence manager.
        if (presenceManager == null || presenceClient != ClientFactory.getApiClient()) {
            presenceClient = ClientFactory.getApiClient();
            presenceManager = new PresenceManager(presenceClient);
        }
        return presenceManager;
    }

    private UserNotificationManager userNotificationManager;
    private UserBinderManager binderManager;
    private UserBinderManager archivedBinders;

    /** The signed-in user's conversations, looked up by board id. */
    public UserBinderManager getBinders() {
        return getBinderManager();
    }

    public UserBinderManager getBinderService() {
        return getBinderManager();
    }

    public UserBinderManager getBinderCollection() {
        return getBinderManager();
    }

    /** The signed-in user's contacts. */
    public RelationDirectory getRelations() {
        return getRelationDirectory();
    }

    public synchronized UserNotificationManager getUserNotificationManager() {
        if (userNotificationManager == null) userNotificationManager = new UserNotificationManager();
        return userNotificationManager;
    }

    private final FeedManager feedManager = new FeedManager();

    private final QuotaManager quotaManager = new QuotaManager();

    public QuotaManager getQuotaManager() {
        return quotaManager;
    }

    public FeedManager getFeedManager() {
        return feedManager;
    }

    /** The feeds and conversations the dashboard's quick links and actions watch. */
    public FeedManager getFeedProvider() {
        return feedManager;
    }

    public FeedManager getMeetProvider() {
        return feedManager;
    }

    private UserBinderManager meetCollection;

    /** The user's meets (scheduled and instant), without their other conversations. */
    public synchronized UserBinderManager getMeetCollection() {
        if (meetCollection == null) meetCollection = new UserBinderManager(false, true);
        return meetCollection;
    }

    public SessionManager getUserProvider() {
        return SessionManager.getInstance();
    }

    public ContactDirectory getUserDirectory() {
        return getContactDirectory();
    }

    private InviteManager inviteManager;

    /** The actions waiting on the user across their conversations. */
    public synchronized InviteManager getInviteManager() {
        if (inviteManager == null) {
            inviteManager = new InviteManager();
        }
        return inviteManager;
    }

    /** The signed-in user's conversations. */
    public UserBinderManager getBinderCollections() {
        return getBinderManager();
    }

    /** The signed-in account, whose settings are its org's. */
    public SessionManager getAccountInfo() {
        return getSession();
    }

    public SessionManager getAccount() {
        return getSession();
    }

    /** The user's conversations, with their list's listeners. */
    public ChannelManager getConversationManager() {
        return getChannelManager();
    }

    public synchronized UserBinderManager getBinderManager() {
        if (binderManager == null) binderManager = new UserBinderManager(false);
        return binderManager;
    }

    /** The signed-in user's archived conversations. */
    public synchronized UserBinderManager getArchivedBinders() {
        if (archivedBinders == null) archivedBinders = new UserBinderManager(true);
        return archivedBinders;
    }

    /** The signed-in user's session (its org's settings through getOrgConfig). */
    public SessionManager getUserContext() {
        return SessionManager.getInstance();
    }

    /** The prefix of the app's notification channel ids: its package name (".$meet" for meetings ...). */
    public static String getChannelIdPrefix() {
        Context context = getContext();
        return context != null ? context.getPackageName() : "";
    }

    private final RelationDirectory relationDirectory = new RelationDirectory();
    private long clientMaxBodySize;
    private long userCloudMax;

    /** The org's settings of the signed-in user. */
    /**
     * A signed-in session is up, so what the screen does (a call and its record) can be kept; a
     * call screen opened without one closes.
     */
    public static boolean isPendingSave() {
        return isInitialized();
    }

    /** The app's services for SDK screens: configured services, the file view, the download path. */
    public static ServiceProvider getServiceProvider() {
        return ServiceProvider.getInstance();
    }

    public static OrgSettings getConfig() {
        return SessionManager.getInstance().getOrgConfig();
    }

    public URL getTermsUrl() {
        try {
            return new URL(getConfig().getTermsUrl());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public RelationDirectory getRelationDirectory() {
        return relationDirectory;
    }

    /** The relations behind one-to-one conversations. */
    public RelationDirectory getChannelRelations() {
        return relationDirectory;
    }

    public UserBinder getCurrentBinder() {
        return SessionManager.getInstance().getCurrentBinder();
    }

    /** The upload size limit last hit, kept for the screen that tells the user. */
    public void setClientMaxBodySize(long size) {
        clientMaxBodySize = size;
    }

    public long getClientMaxBodySize() {
        return clientMaxBodySize;
    }

    public void setUserCloudMax(long size) {
        userCloudMax = size;
    }

    public long getUserCloudMax() {
        return userCloudMax;
    }

    /** The session's credentials were refused: it is closed and everyone listening is told (170). */
    public void handleAuthError(SessionManager session) {
        session.close();
        EventBus.getDefault().post(new BusEvent(170));
    }

    private final OrgManager orgManager = new OrgManager();
    private AcdBoardManager acdBoardManager;

    public OrgManager getOrgManager() {
        return orgManager;
    }

    public BinderUtils getBinderUtils() {
        return binderUtils;
    }

    /** The signed-in session, which also invites people on the user's behalf. */
    public SessionManager getServiceLocator() {
        return getSession();
    }

    public OrgManager getOrgInteractor() {
        return getOrgManager();
    }

    public synchronized AcdBoardManager getAcdBoardManager() {
        if (acdBoardManager == null) acdBoardManager = new AcdBoardManager();
        return acdBoardManager;
    }

    private final ContactDirectory contactDirectory = new ContactDirectory();

    public ContactDirectory getContactDirectory() {
        return contactDirectory;
    }

    /** The id this app presents to the service's sign-in. */
    public static String getClientId() {
        return getString(R.string.moxo_client_id);
    }

    public AppContext getEnvironment() {
        return this;
    }

    /** What the org allows for meets (meet now, schedule, call). */
    public CapabilityState getMeetSettings() {
        return getCapabilityState();
    }

    /** The service's address that board links start with. */
    public String getApiHost() {
        return SessionManager.getInstance().getServerUrl();
    }

    /** Files another app shared into this one, kept until the chat picked to receive them takes them. */
    private UserBinder openInBinder;
    private List<Uri> openInUris;

    public UserBinder getOpenInBinder() {
        return openInBinder;
    }

    public List<Uri> getOpenInUris() {
        return openInUris;
    }

    public void setOpenInUris(List<Uri> uris) {
        openInUris = uris;
    }

    /** Whether an open chat marks what it shows as read (off when the user turned read receipts off). */
    public boolean isMarkReadEnabled() {
        return !SessionManager.getInstance().getCurrentUser().getBoolean("is_read_receipts_disabled");
    }

    /** The user's contacts: relations and collaborators. */
    public RelationDirectory getContacts() {
        return getRelationDirectory();
    }

    public RelationDirectory getRelationManager() {
        return getRelationDirectory();
    }

    private final OrgDirectory orgDirectory = new OrgDirectory();

    public OrgDirectory getUserBinderInteractor() {
        return orgDirectory;
    }

    /** The address of the portal in use. */
    public String getBaseUrl() {
        return "https://" + FeatureFlags.domain();
    }

    public AccountManager getAccountManager() {
        return AccountManager.getInstance();
    }

    /** A new id to tell one request's answer from another's. */
    public static String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    public void setPendingCapture(boolean pending) {
    }

    private volatile boolean annotating;

    /** Whether a page is being annotated (the annotation toolbar is up). */
    public boolean isAnnotating() {
        return annotating;
    }

    public void setAnnotating(boolean annotating) {
        this.annotating = annotating;
    }

    /** The pixel size of a dimension resource. */
    public static int dpToPx(int dimenId) {
        return getContext().getResources().getDimensionPixelSize(dimenId);
    }

    /** Changes to the user's binders (added, changed, deleted), for the screens showing one. */
    public BinderEvents getBinderEvents() {
        return new BinderEvents(getBinderManager());
    }

    public static final class BinderEvents {
        private final UserBinderManager binders;

        BinderEvents(UserBinderManager binders) {
            this.binders = binders;
        }

        public void register(BinderCollectionListener<UserBinder> listener) {
            binders.addListener(listener);
        }

        public void unregister(BinderCollectionListener<UserBinder> listener) {
            binders.removeListener(listener);
        }
    }

    /** The org's live-chat office status (60 while closed); 0 until the status is known. */
    private final MutableLiveData<Integer> officeStatus = new MutableLiveData<>(0);

    public MutableLiveData<Integer> getOfficeStatus() {
        return officeStatus;
    }

    /** The settings a call is started with. */
    public AppConfig.Settings getCallConfig() {
        return new AppConfig.Settings();
    }
}

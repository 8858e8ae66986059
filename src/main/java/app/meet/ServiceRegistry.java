package app.meet;

import app.core.AppContext;
import app.core.UserBinderManager;
import app.model.UserBinder;

/**
 * The app's services, as BinderService.getInstance() hands them out: one instance of each, made on
 * first use and working through the core client.
 */
public final class ServiceRegistry {
    static final ServiceRegistry INSTANCE = new ServiceRegistry();

    private UserBinderInteractorImpl userBinders;

    private ServiceRegistry() {
    }

    private synchronized UserBinderInteractorImpl userBinders() {
        if (userBinders == null) {
            userBinders = new UserBinderInteractorImpl();
        }
        return userBinders;
    }

    /** The signed-in user's conversations. */
    /** Joins and leaves the user's binders. */
    public UserBinderManager getBinderCommands() {
        return AppContext.get().getBinderManager();
    }

    /** Makes conversations and requests (service requests) for the signed-in user. */
    public UserBinderInteractorImpl getChatService() {
        // Its own interactor, on the client of the session in use now.
        return new UserBinderInteractorImpl();
    }

    /** Loads the signed-in user's entry of a board. */
    public UserBinderInteractorImpl getBinderController() {
        return userBinders();
    }

    /** The signed-in user's own conversations and requests. */
    public UserBinderInteractorImpl getUserService() {
        return userBinders();
    }

    /** Uploads files into a board. */
    public ContentService getContentService() {
        return new WhiteboardRequest();
    }

    public BinderApi getBinderApi() {
        return userBinders();
    }

    public BoardService getBoardService() {
        return userBinders();
    }

    public BinderApi getBinderRepository() {
        return userBinders();
    }

    public BinderApi getBinderInteractor() {
        return userBinders();
    }

    /** A new interactor of the user's conversations, for a screen that keeps its own. */
    public UserBinderInteractorImpl makeUserBindersInteractor() {
        return new UserBinderInteractorImpl();
    }

    /** The user's conversations, temporary ones included. */
    public UserBinderInteractorImpl getBinderManager() {
        return userBinders();
    }

    public UserBinderInteractorImpl getUserBinderManager() {
        return userBinders();
    }

    /** The org, its members and channels, and contact-us messages. */
    public GroupApi getGroupApi() {
        return new GroupApiImpl();
    }

    /** A new org interactor for a sign-in screen. */
    public GroupApi makeLoginInteractor() {
        return new GroupApiImpl();
    }

    /** The signed-in user's call history. */
    public CallLogService getCallLogs() {
        return new CallLogService(SessionManager.getInstance().getCurrentUser());
    }

    /** Account look-ups before signing in. */
    public AccountService getAccountService() {
        return new AccountService();
    }

    public UserBinderInteractorImpl getConversationService() {
        return userBinders();
    }

    /** Joins binders the user is invited to, and gives them the default notification settings. */
    public BinderOperations getBinderOperations() {
        return new BinderOperations(userBinders());
    }

    public static final class BinderOperations {
        private final UserBinderInteractorImpl binders;

        BinderOperations(UserBinderInteractorImpl binders) {
            this.binders = binders;
        }

        /** Accepts the invitation (ACCEPT_BOARD). */
        public void joinBinder(UserBinder binder, ResultCallback<Void> callback) {
            binders.archiveBinder(binder, callback);
        }

        /** All notifications on, the level a binder starts with. */
        public void applyDefaultNotifications(UserBinder binder, ResultCallback<Void> callback) {
            binders.setBinderPermission(binder, 0, callback);
        }
    }
}

package service;

import app.config.AppServices;
import app.core.AppContext;
import app.core.CapabilityState;
import app.core.FilesView;
import app.data.TransactionService;

/** The signed-in session's shared services. */
public final class ServiceProvider {
    private static final ServiceProvider INSTANCE = new ServiceProvider();

    private ServiceProvider() {
    }

    public static ServiceProvider getInstance() {
        return INSTANCE;
    }

    private final UserProfileManager userProfileManager = new UserProfileManager();

    public UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    /** The transactions of the open conversation. */
    public TransactionService getTransactionService() {
        return AppContext.getInstance().getTransactionManager();
    }

    /** What the user's org lets the user do. */
    public CapabilityState getCapabilityState() {
        return AppContext.getInstance().getCapabilityState();
    }

    /** The host's configured services (null before they are set up). */
    public AppServices getAppServices() {
        return AppServices.getConfigured();
    }

    public FilesView getFilesView() {
        return FilesView.getInstance();
    }

    public String getDownloadPath() {
        return AppContext.getDownloadDir().getAbsolutePath();
    }
}

package app.core;

import app.config.AppServices;

/** What AppContext.getServiceProvider() hands SDK screens. */
public final class ServiceProvider {
    static final ServiceProvider INSTANCE = new ServiceProvider();

    private ServiceProvider() {
    }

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

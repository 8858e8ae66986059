package app.core;

import app.fileaction.FileActionProvider;

/** The host's file view: active while the user is online, reset when they sign out. */
public final class FilesView {
    private static final FilesView INSTANCE = new FilesView();
    private boolean started;

    public static FilesView getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void reset() {
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    private FileActionProvider actionProvider;

    /** The host app's own file sources (null when it has none). */
    public FileActionProvider getActionProvider() {
        return actionProvider;
    }
}

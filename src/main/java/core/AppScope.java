package core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The application-wide scope that background work outliving one screen runs in. */
public final class AppScope implements Executor {

    private static final AppScope INSTANCE = new AppScope();

    private final Executor executor = Executors.newSingleThreadExecutor();

    private AppScope() {
    }

    public static AppScope get() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}

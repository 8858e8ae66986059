package app.startup;

import java.util.ArrayList;
import java.util.List;

/**
 * Work to do once the Application has set itself up. Tasks added before run() wait for it; tasks
 * added after it run at once. Each task runs once.
 */
public final class StartupTasks {
    private static final StartupTasks INSTANCE = new StartupTasks();

    private final List<Runnable> tasks = new ArrayList<>();
    private boolean started;

    private StartupTasks() {
    }

    public static StartupTasks getInstance() {
        return INSTANCE;
    }

    public synchronized void add(Runnable task) {
        if (started) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public synchronized void run() {
        started = true;
        List<Runnable> pending = new ArrayList<>(tasks);
        tasks.clear();
        for (Runnable r : pending) {
            r.run();
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }
}

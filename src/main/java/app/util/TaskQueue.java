/*
 * Holds actions that need an activity and runs them once an activity they accept is at hand.
 * Callers add actions with enqueue. runPending takes one pass over the queue, running what it can
 * and sending the rest to the back. A shared instance comes from getInstance, and the queue is a
 * lock-free concurrent queue, so additions and a pass may overlap.
 */
package app.util;

import android.app.Activity;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TaskQueue {

    private ConcurrentLinkedQueue<ActivityAction> queue;

    private static volatile TaskQueue INSTANCE = new TaskQueue();

    public TaskQueue() {
        queue = new ConcurrentLinkedQueue<>();
    }

    public void enqueue(ActivityAction action) {
        // A new DefaultActivityAction first removes every queued DefaultActivityAction. Through
        // this method at most one of them waits at a time, and it is the latest; other kinds are
        // never removed here.
        if (!queue.isEmpty()) {
            Iterator<ActivityAction> it = queue.iterator();
            while (it.hasNext()) {
                ActivityAction action2 = it.next();
                if (action instanceof DefaultActivityAction && action2 instanceof DefaultActivityAction) {
                    it.remove();
                }
            }
        }

        queue.add(action);
    }

    /**
     * Runs, in order, the queued actions that can run on this activity (the one that came to the
     * front); the others wait. Actions they queue wait for the next activity.
     */
    public void runPending(Activity activity) {
        // The count is taken once, so each action present at the start is tried once per call. An
        // action sent back to the tail is not tried again in the same pass.
        for (int n = queue.size(); n > 0; n--) {
            ActivityAction action = queue.poll();
            // Another thread may drain the queue during the pass, in which case the pass ends
            // early.
            if (action == null) {
                return;
            }
            if (action.canRun(activity)) {
                action.run(activity);
            } else {
                queue.add(action);
            }
        }
    }

    public ActivityAction poll() {
        return queue.poll();
    }

    public boolean hasPending() {
        return !queue.isEmpty();
    }

    public static TaskQueue getInstance() {
        return INSTANCE;
    }

    public Queue<ActivityAction> getQueue() {
        return queue;
    }
}

/*
 * Base for an action run against an Activity, with an optional Intent fixed at construction;
 * subclasses implement run, and canRun answers true unless overridden.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;

public abstract class ActivityAction {
    protected final Intent intent;

    public ActivityAction() {
        this(null);
    }

    public ActivityAction(Intent intent) {
        this.intent = intent;
    }

    public abstract void run(Activity activity);

    public boolean canRun(Activity activity) {
        return true;
    }
}

package integration;

import app.meet.ResultCallback;

/**
 * A host app's own way of sharing a location into a binder. When one is registered the add-file
 * menu's location entry goes to it instead of the built-in location picker.
 */
public abstract class LocationProvider {
    private static LocationProvider instance;

    public static LocationProvider getInstance() {
        return instance;
    }

    public static void setInstance(LocationProvider provider) {
        instance = provider;
    }

    /** Shares the user's location into the binder; callback may be null. */
    public abstract void shareLocation(String binderId, ResultCallback<Void> callback);
}

package app.listener;

/**
 * Told when the connection to the service comes and goes.
 */
public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}

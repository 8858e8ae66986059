package app.model;

/**
 * Whether the session is connected to the service.
 */
public enum ConnectionStatus {
    DISCONNECTED, CONNECTING, CONNECTED
}

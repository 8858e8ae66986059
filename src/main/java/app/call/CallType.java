package app.call;

/**
 * How a call reaches its peer: app to app (UC), or to a phone number through the PBX (PHONE).
 */
public enum CallType {
    UC,
    PHONE
}

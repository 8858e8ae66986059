package calllog;

/** Told the type of the user's current call. */
public interface CallLogCallback {
    void onCallTypeChanged(int callType);
}

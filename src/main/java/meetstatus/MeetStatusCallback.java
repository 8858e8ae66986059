package meetstatus;

/** Told how long the user's current call has lasted, in seconds. */
public interface MeetStatusCallback {
    void onCallDurationChanged(int durationInSeconds);
}

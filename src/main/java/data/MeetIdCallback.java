package data;

/** Answer of a meet id look-up: the id (with the service's message and data), or an error. */
public interface MeetIdCallback {
    void onCompleted(String id, String msg, String data);

    void onError(int statusCode, String data);
}

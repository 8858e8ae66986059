package parcelable;

/** A user handed to the call screen under "call_peer_user": the Parcelable peer of app.user.User. */
public class ParcelableUser extends app.user.User {
    public ParcelableUser(app.model.User user) {
        super(user);
    }
}

/*
 * Adapts an app.model.User, or a meet participant, to the Peer interface. The constructor copies
 * names, ids, email, title and flags from the model once. Avatar, display name, equality and
 * hashing keep reading the wrapped model. Parcelling carries only the model's id and token, so a
 * restored instance wraps a new model with just those two set.
 */
package app.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.ui.chat.ChatController;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.callback.CompletionListener;
import peer.Peer;
import app.util.AvatarUtil;

public class User implements Peer {

    private static final String TAG = User.class.getSimpleName();

    private long timestamp;
    private final String uniqueId;
    private final String orgId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String title;
    private final boolean online;
    private final boolean myself;
    private String avatarUrl;
    private final app.model.User user;

    /** The person behind a meet participant. */
    public User(Participant p) {
        // A participant that is already a model user is wrapped as is; otherwise a model user is
        // built from its user id alone.
        this(p instanceof app.model.User ? (app.model.User) p : new app.model.User(p.getUserId(), null));
    }

    public User(app.model.User u) {
        // timestamp keeps the model's revision as of construction.
        timestamp = u.getRevision();

        user = u;
        uniqueId = u.getUniqueId();
        orgId = u.getUserGroupId();

        firstName = u.getFirstName();
        lastName = u.getLastName();
        myself = u.isMyself();
        email = u.getEmail();
        title = (u.getTitle());
        online = u.isTrialAccount();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User user1 = (User) o;

        // Two wrappers are equal when their models are equal, and the copied fields are not
        // compared. hashCode uses the same model, so the two stay consistent.
        return user.equals(user1.user);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the id and token are written; the rest is rebuilt from them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: id, then token.
        dest.writeString(user.getId());
        dest.writeString(user.getToken());
    }

    /**
     * Parcelable.Creator class
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            String id = source.readString();
            String token = source.readString();
            app.model.User user = new app.model.User();
            user.setId(id);
            user.setToken(token);
            return new User(user);
        }

        @Override
        public User[] newArray(int i) {
            return new User[i];
        }
    };

    /**
     * Implementation of {@link Peer#fetchAvatar(CompletionListener)}
     */
    @Override
    public void fetchAvatar(CompletionListener<String> listener) {
        // avatarUrl caches the last local path found. When that path is empty, the server is asked
        // using the model's token and id, and the listener is passed through to receive the
        // result.
        avatarUrl = AvatarUtil.getAvatarPath(user);
        if (!TextUtils.isEmpty(avatarUrl)) {
            Log.i(TAG, "fetchAvatar(), fetch avatar directly.");
            listener.onCompleted(avatarUrl);
        } else {
            Log.i(TAG, "fetchAvatar(), fetch avatar from server.");
            ChatController.fetchAvatar(user.getToken(), user.getId(), listener);
        }
    }

    /** The user's display name as the service has it; fails when there is none. */
    @Override
    public void fetchDisplayName(CompletionListener<String> listener) {
        String name = user.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            // A missing name reports error code 404 with "no name" instead of success.
            listener.onError(404, "no name");
        } else {
            listener.onSuccess(name);
        }
    }

    /**
     * Returns the wrapped model itself, so changes to it show in avatar, name and equality results
     * but not in the fields copied at construction.
     */
    public app.model.User getUser() {
        return user;
    }

    /**
     * Whether this Peer is the current user.
     *
     * @return
     */
    @Override
    public boolean isMyself() {
        return myself;
    }

    /**
     * Return the orgId of Organization this user belongs to.
     *
     * @return
     */
    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public int hashCode() {
        return user.hashCode();
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mOrgID='" + orgId + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mTitle='" + title + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + online + '\'' +
                ", isMyself='" + myself + '\'' +
                '}';
    }
}

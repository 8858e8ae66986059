package peer;

import android.os.Parcelable;

import app.callback.CompletionListener;

/**
 * The other side of a one-to-one call or chat: a user identified by unique id within an org, or
 * by email. It travels in intents (Parcelable) and fetches its avatar on demand.
 */
public interface Peer extends Parcelable {
    /** Completes with the avatar's local path or URL, or fails when there is none. */
    void fetchAvatar(CompletionListener<String> listener);

    /** Completes with the name the peer is shown under. */
    void fetchDisplayName(CompletionListener<String> listener);

    boolean isMyself();

    String getOrgId();

    String getEmail();

    String getUniqueId();
}

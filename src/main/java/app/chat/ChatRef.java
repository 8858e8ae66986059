package app.chat;

import android.os.Parcelable;

/** A reference to a chat: its id and the name it shows. */
public interface ChatRef extends Parcelable {
    String getId();

    String getDisplayName();
}

package app.chat;

import android.os.Parcelable;

/** A chat handed to the host app (to open, call or meet in); it travels in intents. */
public interface ChatHandle extends Parcelable {
}

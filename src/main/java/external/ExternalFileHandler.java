package external;

import android.content.Context;

import com.belrazo.binder.ui.chat.ExternalFileCallback;
import sdk.ExternalFileInfo;

/** Implemented by the host app: opens a file kept outside the app and reports the outcome. */
public interface ExternalFileHandler {
    void handle(Context context, ExternalFileInfo info, ExternalFileCallback callback);
}

package app.fileaction;

import android.content.Context;
import android.os.Bundle;

/** A host app's own file sources in the add-file menu: runs the source chosen by its id. */
public interface FileActionProvider {
    void performAction(Context context, int actionId, Bundle extras);
}

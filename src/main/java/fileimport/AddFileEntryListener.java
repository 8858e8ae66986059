package fileimport;

import android.os.Bundle;
import android.view.View;

/** Handles a tap on an entry of the add-file menu (id: which entry; params: where it was opened). */
public interface AddFileEntryListener {
    void onEntryClick(View.OnClickListener listener, int id, View v, Bundle params);
}

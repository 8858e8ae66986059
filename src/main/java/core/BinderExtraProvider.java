package core;

import android.app.Activity;
import android.os.Bundle;

/**
 * What a host app adds to the binder screens (set with AppContext.setExtraProvider): its own file
 * sources, offered in the add-file menu beside the built-in ones.
 */
public class BinderExtraProvider {

    /** Opens the host's file source picked in the add-file menu (id: the menu entry). */
    public interface FileSourceProvider {
        void open(Activity activity, int id, Bundle args);
    }

    private FileSourceProvider fileSourceProvider;

    public FileSourceProvider getFileSourceProvider() {
        return fileSourceProvider;
    }

    public void setFileSourceProvider(FileSourceProvider provider) {
        fileSourceProvider = provider;
    }
}

/*
 * Presenter contract for the picker: set up with a binder, switch folders, and publish the chosen
 * files.
 */
package filepicker;

import android.os.Bundle;

import app.filelist.FileItem;
import app.model.Attachment;
import app.model.Room;

import java.util.List;

import app.mvp.Presenter;

public interface FileSelectPresenter extends Presenter<FileSelectView, Room> {
    void initialize(Room r, boolean handleMessages, boolean shouldSyncUnsignedSignFolder);

    void postSelection(List<FileItem> files, Bundle args);

    void setFolder(Attachment folder);
}

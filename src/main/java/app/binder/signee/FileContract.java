/*
 * Defines what the signee file screen's presenter offers: signature lookup, saving, renaming,
 * deletion, label and path, and loading room data.
 */
package app.binder.signee;

import app.model.Document2;
import app.model.Room;

import app.mvp.Presenter;

public interface FileContract extends Presenter<FileView, Document2> {

    void getSignaturePath();

    void saveFile(String annotation, int rotation, boolean edit);

    String getPath();

    void rename(String name);

    String getLabel();

    void loadData(Room room);

    void delete();
}

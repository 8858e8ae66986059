/*
 * Callbacks the presenter uses to show a folder's contents and mark loading.
 */
package filepicker;

import app.model.Attachment;
import app.model.BinderFile;

import java.util.List;

import app.mvp.BaseView;

public interface FileSelectView extends BaseView {
    void showFolderContents(List<Attachment>  folders, List<BinderFile> files);

    /** The folder is being listed. */
    void showLoading();

    void hideLoading();
}

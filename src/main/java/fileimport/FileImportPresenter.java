package fileimport;

import android.net.Uri;

import com.belrazo.binder.ui.task.ImageProcessor;

import java.util.List;

import app.model.Attachment;
import app.model.Page;

/**
 * What the add-file menu (AddFileFragment) asks of its screen's presenter: put the picked, taken
 * or made content into the binder, in the given folder (null: the binder's top level).
 */
public interface FileImportPresenter<V> {

    void importUris(List<Uri> uris, Attachment folder);

    void importScannedFile(Attachment folder, String path, String name);

    void importFile(Attachment folder, String path, String name);

    void importPhoto(ImageProcessor.BitmapInfo photo, Attachment folder);

    void importPhotos(List<ImageProcessor.BitmapInfo> photos, Attachment folder);

    void importVideo(ImageProcessor.VideoInfo video, Attachment folder);

    void importLocation(ImageProcessor.BitmapInfo location, Attachment folder, String locationName);

    void createWhiteboard(Attachment folder, int width, int height, String title);

    void addWhiteboardPage(Attachment folder, int width, int height, String title, Page page);

    /** Answers true when the presenter opened a cloud file source itself. */
    boolean openCloudSource(Attachment folder);
}

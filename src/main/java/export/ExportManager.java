package export;

import android.app.Activity;

import app.filelist.FileManager;
import app.model.BinderFile;
import share.PageExporter;

/**
 * Exports a whole file from the page screen: collects where the file comes from, the screen and
 * the file, then shows the share exporter's menu for it (download only when the file can't be
 * edited).
 */
public final class ExportManager {
    private static final ExportManager INSTANCE = new ExportManager();

    private FileManager source;
    private Activity activity;
    private BinderFile file;

    public static ExportManager getInstance() {
        return INSTANCE;
    }

    public void reset() {
        source = null;
        activity = null;
        file = null;
    }

    public void setSource(FileManager source) {
        this.source = source;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setFile(BinderFile file) {
        this.file = file;
    }

    /** Shows the export menu for the file under the name given; type is the kind of link made. */
    @SuppressWarnings("unchecked")
    public void export(boolean export, boolean editable, String fileName, int type) {
        if (activity == null || file == null) {
            return;
        }
        PageExporter<BinderFile> exporter = PageExporter.getInstance();
        exporter.release();
        exporter.setFileManager(source);
        exporter.setActivity(activity);
        exporter.setItem(file);
        exporter.showMenu(export, !editable, fileName, type);
    }
}

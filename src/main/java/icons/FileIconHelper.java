package icons;

import app.files.FileIconUtils;
import app.model.BinderFile;

/** The file list rows' name for the icon of a file by its type. */
public class FileIconHelper {
    public static int getFileIcon(BinderFile file, boolean large) {
        return FileIconUtils.getFileIconRes(file, large);
    }
}

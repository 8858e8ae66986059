package images;

import android.text.TextUtils;

import app.model.BinderFile;
import app.model.Page;
import app.util.ItemUtils;
import java.util.Locale;

/** What Glide loads for a file's pictures: its first page's thumbnail, else its type's icon. */
public final class ImageSources {
    private ImageSources() {
    }

    /** The first page's thumbnail path, or the file type's icon (a drawable id) when it has none. */
    public static Object previewSource(BinderFile file) {
        Page page = file.getFirstPage();
        if (page != null && !TextUtils.isEmpty(page.getThumbnailPath())) {
            return page.getThumbnailPath();
        }
        return ItemUtils.getFileTypeIcon(thumbnailSource(file));
    }

    /** The file's extension (lower case, without the dot; empty when its name has none). */
    public static String thumbnailSource(BinderFile file) {
        String name = file.getName();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}

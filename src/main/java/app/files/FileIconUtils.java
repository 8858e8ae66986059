package app.files;

import android.text.TextUtils;

import java.util.Locale;

import app.config.DrawableRes;
import app.model.BinderFile;

/** Picks a file's list icon from its extension (or its name's). */
public class FileIconUtils {
    public static int getFileIconRes(BinderFile file, boolean large) {
        String ext = file == null ? null : file.getExtension();
        if (TextUtils.isEmpty(ext) && file != null && file.getName() != null) {
            int dot = file.getName().lastIndexOf('.');
            ext = dot < 0 ? null : file.getName().substring(dot + 1);
        }
        switch (ext == null ? "" : ext.toLowerCase(Locale.ROOT)) {
            case "pdf":
                return DrawableRes.ic_file_pdf;
            case "png": case "jpg": case "jpeg": case "gif": case "webp": case "heic":
                return DrawableRes.ic_file_image;
            case "mp4": case "mov": case "mp3": case "m4a": case "wav":
                return DrawableRes.ic_file_media;
            default:
                return DrawableRes.ic_file_generic;
        }
    }
}

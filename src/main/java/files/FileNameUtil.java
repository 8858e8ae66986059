package files;

import android.text.TextUtils;
import app.model.BinderFile;
import java.util.ArrayList;
import java.util.List;

/** File name parts: extension, name without it, and names made safe to save. */
public final class FileNameUtil {

    private static final int MAX_NAME = 120;

    private FileNameUtil() {
    }

    /** "pdf" for "a.b.pdf"; "" when the name has no extension (a leading dot isn't one). */
    public static String getExtension(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot > slash + 1 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /** "a.b" for "a.b.pdf"; the name itself when it has no extension. */
    public static String getBaseName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String ext = getExtension(name);
        return ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
    }

    public static String getNameSuffix(String name) {
        return getBaseName(name);
    }

    /** name with characters not allowed in file names replaced by '_', trimmed and shortened. */
    public static String sanitizeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String s = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return s.length() > MAX_NAME ? s.substring(0, MAX_NAME) : s;
    }

    public static String format(String name) {
        return sanitizeName(name);
    }

    /** Each file's name, made unique against the taken names: "a.pdf" taken gives "a_1.pdf". */
    public static List<String> uniqueNames(List<BinderFile> files, List<String> taken) {
        List<String> result = new ArrayList<>();
        for (BinderFile file : files) {
            String name = file.getFileName();
            if (name == null || name.isEmpty() || taken == null || !taken.contains(name)) {
                result.add(name == null ? "" : name);
                continue;
            }
            int dot = name.lastIndexOf('.');
            String base = dot >= 0 ? name.substring(0, dot) : name;
            String ext = dot >= 0 ? name.substring(dot) : "";
            int i = 1;
            while (taken.contains(base + "_" + i + ext) || result.contains(base + "_" + i + ext)) i++;
            result.add(base + "_" + i + ext);
        }
        return result;
    }
}

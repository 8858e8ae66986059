package files;

/**
 * Splits file names into base name and extension.
 */
public final class FileNameUtil {
    private FileNameUtil() {
    }

    /** The extension without the dot ("pdf" for "a.pdf"); "" when there is none. */
    public static String getExtension(String name) {
        if (name == null) return "";
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot > slash && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    /** The name without its extension ("a" for "a.pdf"). */
    public static String getBaseName(String name) {
        if (name == null) return "";
        String ext = getExtension(name);
        return ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
    }
}

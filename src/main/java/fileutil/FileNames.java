package fileutil;

/** File-name pieces. */
public final class FileNames {
    private FileNames() {
    }

    /**
     * The lower-case extension without its dot: "Report.PDF" gives "pdf". A name without one,
     * or ending in a dot, gives "".
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot <= slash || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase();
    }
}

package util;

import app.model.Binder2;
import app.model.BinderFile;

/** Parts of a file's name. */
public final class ItemNameUtil {
    private ItemNameUtil() {
    }

    /** The file's extension ("pdf" for "plan.pdf"); empty when its name has none. */
    public static String getDisplayName(BinderFile file) {
        String name = file == null ? null : file.getName();
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1);
    }

    /** The name of a referenced item (a to-do's attachment); empty when it has none. */
    public static String getName(Binder2 ref) {
        String name = ref == null ? null : ref.getString("name");
        return name == null ? "" : name;
    }
}

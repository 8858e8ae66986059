package helper;

import android.text.TextUtils;

import app.model.BinderFile;
import app.model.SignatureFile;

/** The names a file is shown under. */
public final class BinderFileHelper {
    private BinderFileHelper() {
    }

    /** The file's display name, else its stored name. */
    public static String getDisplayName(BinderFile file) {
        if (file == null) return "";
        String shown = file.getDisplayFileName();
        return TextUtils.isEmpty(shown) ? file.getName() : shown;
    }

    /** A signature file's name, without the extension of the document it was made from. */
    public static String getSignatureFileName(SignatureFile file) {
        String name = getDisplayName(file);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}

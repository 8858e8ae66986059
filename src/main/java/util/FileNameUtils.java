package util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.BinderFile;
import fileutil.FileNames;

/** Names for new files that don't clash with the files already in a folder. */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /** name itself when free, else "base (n).ext" with the smallest free n from 1. */
    public static String getUniqueName(String name, List<BinderFile> files) {
        if (name == null || files == null) {
            return name;
        }
        Set<String> taken = new HashSet<>();
        for (BinderFile file : files) {
            if (file.getName() != null) taken.add(file.getName().toLowerCase());
        }
        if (!taken.contains(name.toLowerCase())) {
            return name;
        }
        String extension = FileNames.getExtension(name);
        String base = extension.isEmpty() ? name : name.substring(0, name.length() - extension.length() - 1);
        String suffix = name.substring(base.length());
        for (int n = 1; ; n++) {
            String candidate = base + " (" + n + ")" + suffix;
            if (!taken.contains(candidate.toLowerCase())) {
                return candidate;
            }
        }
    }
}

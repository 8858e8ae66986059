package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import java.io.File;

import base.ApplicationProvider;

/**
 * Scratch copies of content shared into the app (cache/scratch/), handed out again through the
 * app's FileProvider under authority().
 */
public final class ScratchFileProvider {
    private ScratchFileProvider() {
    }

    public static String authority() {
        return ApplicationProvider.getContext().getPackageName() + ".scratch";
    }

    /** A new file in the scratch folder named after name (or "file") with extension ext, not yet created. */
    public static File createScratchFile(String name, String ext) {
        File dir = new File(ApplicationProvider.getContext().getCacheDir(), "scratch/" + System.nanoTime());
        String base = TextUtils.isEmpty(name) ? "file" : name.replaceAll("[/\\\\]", "_");
        if (!TextUtils.isEmpty(ext) && !base.toLowerCase().endsWith("." + ext.toLowerCase())) {
            base = base + "." + ext;
        }
        return new File(dir, base);
    }
}

package app.util;

import androidx.core.content.FileProvider;

/** The provider FileUriUtil.getFileUri names (package + ".mxfileprovider"): camera output and exported logs. */
public class CaptureFileProvider extends FileProvider {
}

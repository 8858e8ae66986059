package app.media

import android.net.Uri
import java.io.File

class MediaPicker {
    class ImageInfo @JvmOverloads constructor(
        @JvmField var path: String? = null,
        var originalPath: String? = null,
        @JvmField var mimeType: String? = null,
        @JvmField var width: Int = 0,
        @JvmField var height: Int = 0,
        @JvmField var orientation: Int = 0
    ) {
        /** Where a picker handed the picture (a content:// address). */
        @JvmField var uri: Uri? = null
        var useOriginalPath = false
        @JvmField var keepMimeType = false
        @JvmField var fileType: String? = path?.substringAfterLast('.', "")
    }

    class VideoInfo @JvmOverloads constructor(@JvmField var uri: Uri? = null, @JvmField var path: String? = null, var mimeType: String? = null, var name: String = "") {
        val fileName: String get() = name.ifEmpty { path?.substringAfterLast('/') ?: uri?.lastPathSegment ?: "" }
        val fileType: String get() = fileName.substringAfterLast('.', "")
        val size: Long get() = path?.let { File(it).length() } ?: 0L
    }
}

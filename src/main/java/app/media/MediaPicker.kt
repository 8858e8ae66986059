package app.media

import android.net.Uri

class MediaPicker {
    class ImageInfo(
        var path: String? = null,
        var originalPath: String? = null,
        var mimeType: String? = null,
        var width: Int = 0,
        var height: Int = 0,
        var orientation: Int = 0
    ) {
        var useOriginalPath = false
    }

    class VideoInfo(var uri: Uri? = null, var path: String? = null, var mimeType: String? = null, var name: String = "")
}

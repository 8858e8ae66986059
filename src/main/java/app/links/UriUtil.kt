/*
 * Copies the content behind a Uri into a new scratch file and returns a FileProvider content Uri
 * for that file, so the content can be shared outside the app. persistContentToScratch opens the
 * source stream, creates the file and its parent directory through ensureFile, and maps the file
 * to a Uri under ScratchFileProvider's authority. It then streams the bytes with copyToUri and
 * copyStream. Failures give null instead of throwing, and the list variant drops them.
 */
package app.links

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.core.content.FileProvider
import app.content.ContentUtils
import app.core.AppContext
import com.belrazo.mepsdk.util.ScratchFileProvider
import com.belrazo.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Contains methods to help with copying [Uri]s to the app's
 * scratch space.
 */
object UriUtil {
    /**
     * Writes through the content resolver and returns target unless the open or the copy throws,
     * in which case it logs the error and returns null. The output stream is flushed and closed in
     * every case.
     */
    private fun copyToUri(context: Context, inputStream: InputStream, target: Uri): Uri? {
        var copySuccessful = true
        var out: OutputStream? = null
        try {
            // Copy the data from the stream to the target
            out = context.contentResolver.openOutputStream(target)
            if (out != null) {
                copyStream(inputStream, out)
            }
        } catch (ex: Exception) {
            copySuccessful = false
            Log.e(TAG, "Error while copying content ", ex)
        } finally {
            out?.flush()
            out?.close()
        }
        return if (copySuccessful) target else null
    }

    @Throws(IOException::class)
    private fun copyStream(from: InputStream, to: OutputStream): Long {
        var totalBytes = 0L
        // For a 10000-byte source whose reads fill the buffer, the reads return 4096, 4096, 1808
        // and then -1, and the method returns 10000.
        val buffer = ByteArray(4096)
        var numBytes: Int = from.read(buffer)
        while (numBytes != -1) {
            to.write(buffer, 0, numBytes)
            totalBytes += numBytes.toLong()
            numBytes = from.read(buffer)
        }
        return totalBytes
    }

    private fun ensureFile(file: File?): Boolean {
        try {
            val parentFile = file?.let { it.parentFile }
            if (file != null && parentFile != null) {
                // The `or` operator evaluates both sides, so mkdirs and createNewFile run even
                // when the target already exists. If the parent exists, exists() returns true,
                // mkdirs() returns false, and that side is still true.
                return (parentFile.exists() or parentFile.mkdirs()) && (file.exists()
                    or file.createNewFile())
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    private fun isSupportedScheme(uri: Uri): Boolean {
        val scheme = uri.scheme
        // Other schemes, such as http, get no input stream, so persistContentToScratch returns
        // null for them.
        return TextUtils.equals(scheme, ContentResolver.SCHEME_ANDROID_RESOURCE)
            || TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT)
            || TextUtils.equals(scheme, ContentResolver.SCHEME_FILE)
    }

    /**
     * Persists a content [Uri] into the app's
     * scratch space; can be used to access the content
     * outside of the app.
     *
     * @param sourceUri Content [Uri] to copy
     * @return scratch space content [Uri], null if persist failed
     */
    @JvmStatic
    fun persistContentToScratch(sourceUri: Uri?): Uri? {
        Log.d(TAG, "persistContentToScratchSpace() sourceUri=$sourceUri")

        if (sourceUri == null) {
            return null
        }

        val appContext = AppContext.getContext()
        // The display name becomes both the scratch file's name and the display name of the
        // returned Uri.
        val originalName = ContentUtils.getDisplayName(appContext, sourceUri)
        val inputStream = try {
            if (isSupportedScheme(sourceUri)) {
                appContext.contentResolver.openInputStream(sourceUri)
            } else {
                null
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }

        val ext = ContentUtils.getExtension(appContext, sourceUri)
        val targetFile = ScratchFileProvider.createScratchFile(originalName, ext)
        Log.d(TAG, "persistContentToScratchSpace() file=$targetFile, extension=$ext")

        var targetUri: Uri? = null
        // A copy is made only if the file can be created and the source stream is open; otherwise
        // targetUri stays null.
        if (ensureFile(targetFile) && inputStream != null) {
            val authority = ScratchFileProvider.authority()
            // Convert to content sharing Uri
            targetUri = FileProvider.getUriForFile(appContext, authority, targetFile, originalName)
            // Copy the data from the original stream to the target
            targetUri = copyToUri(appContext, inputStream, targetUri)
        }
        // The source stream is closed here because copyToUri does not close its input.
        inputStream?.close()

        Log.i(TAG, "persistContentToScratchSpace(), return $targetUri")
        return targetUri
    }

    @JvmStatic
    fun persistContentListToScratch(sourceUriList: List<Uri>): List<Uri> {
        val resultList = arrayListOf<Uri>()
        sourceUriList.forEach { uri ->
            persistContentToScratch(uri)?.let {
                resultList.add(it)
            }
        }
        return resultList
    }
}

/**
 * File-level tag used by UriUtil's log calls.
 */
private const val TAG = "UriUtil"

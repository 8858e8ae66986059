/*
 * Packs the given files into one ZIP archive, each under its bare file name, copying through a 16
 * KB buffer. Errors are printed rather than thrown.
 */
package app.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ZipUtil {
    @JvmStatic
    fun zipFiles(srcFiles: Array<File>, zipFile: File?) {
        val buffer = ByteArray(16 * 1024)

        var outputStream: ZipOutputStream? = null
        try {
            outputStream = ZipOutputStream(FileOutputStream(zipFile))
        } catch (e: Exception) {
            e.printStackTrace()
            // If the output file cannot be opened, nothing is written and the method returns.
            return
        }
        try {
            outputStream.use {
                srcFiles.forEach { srcFile ->
                    val srcZipEntry = ZipEntry(srcFile.name)
                    outputStream.putNextEntry(srcZipEntry)
                    val fis = FileInputStream(srcFile)
                    fis.use {
                        var len = 0
                        while (fis.read(buffer).also { len = it } > 0) {
                            outputStream.write(buffer, 0, len)
                        }
                    }
                }
                // putNextEntry closes the previous entry itself, so only the last entry is closed
                // explicitly.
                outputStream.closeEntry()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // use has already closed the stream by the time a failure arrives here, and the
            // incomplete archive is then deleted.
            zipFile?.delete()
        }
    }
}

package com.belrazo.binder.ui.action

/**
 * A failure with the error code the server (or a local check) gave it. The subclasses tell the
 * file list why a file failed.
 */
open class CodedException(val errorCode: Int, message: String?) : Exception(message) {
    val errorMessage: String? get() = message
}

/** A picked file failed a local check: its type is not allowed (2050) or it is too big (160). */
class FileValidationError(errorCode: Int, message: String?) : CodedException(errorCode, message)

/** A picked image is larger than the upload limit. */
class FileTooLargeError(errorCode: Int, message: String?) : CodedException(errorCode, message)

/** Creating a file from a picked image failed on the server. */
class FileError(errorCode: Int, message: String?) : CodedException(errorCode, message)

/** Uploading a file failed. */
class UploadError(errorCode: Int, message: String?) : CodedException(errorCode, message)

/** Uploading a video failed. */
class UploadException(errorCode: Int, message: String?) : CodedException(errorCode, message)

/** Adding a web link as a file failed. */
class UrlUploadError(errorCode: Int, message: String?) : CodedException(errorCode, message)

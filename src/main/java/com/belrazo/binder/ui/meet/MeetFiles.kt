/*
 * Builds the paths of the virtual-background folders under the app's private files directory: vvb,
 * with an images folder and a library folder inside it. Each call makes a new File object and
 * creates nothing on disk.
 */
package com.belrazo.binder.ui.meet

import android.content.Context
import java.io.File

fun vvbFolder(context: Context): File {
    return buildVvbFolder(context)
}

fun imagesFolder(context: Context): File {
    return buildImagesFolder(context)
}

fun libFolder(context: Context): File {
    return buildLibFolder(context)
}

private fun buildVvbFolder(context: Context): File {
    return File(context.filesDir, "vvb")
}

private fun buildImagesFolder(context: Context): File {
    return File(buildVvbFolder(context), "images")
}

private fun buildLibFolder(context: Context): File {
    return File(buildVvbFolder(context), "8.9.1")
}

/** The same folders, asked of a Context. */
@JvmName("vvbFolderOf")
fun Context.vvbFolder(): File = vvbFolder(this)

/**
 * Distinct JVM names stop each extension from clashing with the top-level function that has the
 * same JVM signature.
 */
@JvmName("imagesFolderOf")
fun Context.imagesFolder(): File = imagesFolder(this)

@JvmName("libFolderOf")
fun Context.libFolder(): File = libFolder(this)

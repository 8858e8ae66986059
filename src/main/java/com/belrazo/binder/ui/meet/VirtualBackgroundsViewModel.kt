/*
 * Prepares the image files and the native library that virtual backgrounds need, downloading
 * whatever is missing from the server and reporting progress through stateLiveData. init() starts
 * a coroutine that reads the saved selection and runs initResources(), which cleans stale library
 * copies, downloads files one by one, unpacks the library archive and finally fills uris. A
 * "loading" marker file in the library folder is created before downloads and deleted only after
 * full success. If a run stops part-way, the next run wipes every image and library file and
 * downloads them again.
 */
package com.belrazo.binder.ui.meet

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.belrazo.util.Log
import app.core.AppContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A ViewModel holds all logic needed to download and initialize needed resources for Virtual Backgrounds feature:
 * image resources and library libmxmetalnet.so.
 *
 **/
class VirtualBackgroundsViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private val TAG = VirtualBackgroundsViewModel::class.java.simpleName
    }
    /**
     * Read from VirtualBackgroundSettings in init(); applyBackground() saves a new index to the
     * settings but does not update this field.
     */
    var selectedIndex: Int = 0
    /**
     * Cleared on each init() and filled only once every resource is ready, with one file Uri per
     * name in the same order as the names.
     */
    val uris = ArrayList<Uri>(16)

    // 1: loading, 2: downloading, 3: loaded, 4: error
    val stateLiveData = MutableLiveData<Int>()

    /**
     * The loading state is set synchronously before the coroutine starts, so observers see 1
     * before any later posted state.
     */
    fun init() {
        // loading up
        stateLiveData.value = 1
        uris.clear()
        // Runs on viewModelScope, so the work is cancelled when the ViewModel is cleared.
        this.viewModelScope.launch {
            selectedIndex = VirtualBackgroundSettings.indexOfSelection(getApplication())
            initResources()
        }
    }

    private suspend fun initResources() {
        val context = getApplication<Application>()
        // The first two selections are skipped and get no image file; with five selections, names
        // holds the last three.
        val names = VirtualBackgroundSettings.selections.let { it.subList(2, it.size) }

        val libtemp = File(context.libFolder(), "libmxmetalnet.so")
        val archive = File(context.libFolder(), "libmxmetalnet.so.zip")

        // create vvb folder if necessary
        if (!context.imagesFolder().exists()) {
            context.imagesFolder().mkdirs()
        }
        if (!context.libFolder().exists()) {
            context.libFolder().mkdirs()
        }
        cleanUpOldFiles(context)

        // check loading status
        val loaded = File(context.libFolder(), "loading")
        // The marker exists only when an earlier run created it and never reached the success
        // path, so partial files from that run cannot be trusted.
        if (loaded.exists()) {
            // a previous load did not finish, clean all files and re-download
            val files: MutableList<File> = mutableListOf()
            names.forEach { name ->
                files.add(File(context.imagesFolder(), name))
            }
            files.add(archive)
            files.add(libtemp)
            files.forEach { file ->
                if (file.exists()) {
                    file.delete()
                    Log.d(TAG, "old file ${file.path} is deleted.")
                }
            }
        }

        // start to load resources
        val files: MutableList<Pair<String, File>> = mutableListOf()
        val url = AppContext.getInstance().getServerUrl() + "/client/native/AndroidVVB"
        names.forEach { name ->
            val file = File(context.imagesFolder(), name)
            if (!file.exists()) {
                files.add(Pair("${url}/virtualbackground/${name}", file))
            }
        }
        if (!libtemp.exists()) {
            files.add(Pair("${url}/8.9.1/libmxmetalnet.so.zip", archive))
        }

        // With everything already present, no marker is created and the code goes straight to
        // building uris and posting 3.
        if (files.isNotEmpty()) {
            // start to load files
            if (!loaded.exists()) {
                withContext(Dispatchers.IO) { loaded.createNewFile() }
            }

            stateLiveData.postValue(2)
            files.forEach {
                // Downloads run in order and stop at the first failure; the marker is left in
                // place so the next init() deletes everything and starts over.
                if (!downloadFile(it.first, it.second)) {
                    stateLiveData.postValue(4)
                    return
                }
            }

            // unzip .so file to decompress
            if (archive.exists() && !libtemp.exists()) {
                val unzipped = unzipFile(archive, context.libFolder())
                // delete zip file no matter the result
                archive.delete()
                if (!unzipped) {
                    stateLiveData.postValue(4)
                    // delete library if necessary
                    if (libtemp.exists()) {
                        libtemp.delete()
                    }
                    return
                } else if (!libtemp.exists()) {
                    // Unzipping succeeded but the archive held no entry with the expected library
                    // name.
                    stateLiveData.postValue(4)
                    return
                }
            }
        }

        // all resources are ready, build the background uris list
        names.forEach { name ->
            val file = File(context.imagesFolder(), name)
            // Uris are built for every name, whether downloaded now or already on disk.
            uris.add(Uri.parse("file://${file.path}"))
        }

        // remove loading mark if necessary
        if (loaded.exists()) {
            loaded.delete()
        }

        stateLiveData.postValue(3)
    }

    private fun cleanUpOldFiles(context: Context) {
        // remove the library from other sub folders of the vvb folder
        val subFolders = context.vvbFolder().listFiles()
        subFolders?.forEach {
            // Only subfolders other than the images and library folders are touched; plain files
            // in the vvb folder are ignored.
            if (it.name != context.imagesFolder().name && it.name != context.libFolder().name && !it.isFile) {
                val file = File(it, "libmxmetalnet.so")
                if (file.exists()) {
                    Log.d(TAG, "clean VVB folder: file ${it.name}/${file.name} is deleted")
                    file.delete()

                    // remove the empty folder at last
                    if (it.listFiles()?.isNullOrEmpty() != false) {
                        // Reached when listFiles() returns an empty array or null:
                        // null?.isNullOrEmpty() gives null, and null != false is true.
                        Log.d(TAG, "clean VVB folder: folder ${it.name} is deleted")
                        it.delete()
                    }
                }
            }
        }
    }

    private suspend fun downloadFile(url: String, file: File) : Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "start to download ${url} to ${file.name}")
                // The whole response is streamed into the file; any exception, such as a network
                // or HTTP error, leaves the catch block to remove the partial file and return
                // false.
                URL(url).openStream().use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.d(TAG, "${url} downloaded successfully")
                true
            } catch (e: Exception) {
                // delete the invalid file if necessary
                if (file.exists()) {
                    file.delete()
                }
                Log.d(TAG, "${url} downloaded failed", e)
                false
            }
        }
    }

    private suspend fun unzipFile(zipFile: File, destFolder: File) : Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "start to unzip ${zipFile.name}")
                // The trailing separator makes the prefix check exact: destPath "/x/lib/" does not
                // match a sibling folder such as "/x/lib2/a".
                val destPath = destFolder.canonicalPath + File.separator
                ZipInputStream(FileInputStream(zipFile)).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        val newFile = File(destFolder, entry.name)
                        // reject entries that would be written outside the destination folder
                        if (!newFile.canonicalPath.startsWith(destPath)) {
                            // An entry named "../a.so" resolves outside destFolder, so the check
                            // fails, the catch block logs the error and the call returns false.
                            throw IOException("invalid zip entry ${entry.name}")
                        }
                        FileOutputStream(newFile).use { fos ->
                            zis.buffered().copyTo(fos)
                        }
                        entry = zis.nextEntry
                    }
                }
                true
            } catch (e: Exception) {
                Log.w(TAG, "${zipFile.path} unzipped failed", e)
                false
            }
        }
    }

    fun applyBackground(index: Int) {
        // Only persists the choice; selectedIndex and uris are left unchanged.
        VirtualBackgroundSettings.setSelection(getApplication(), index)
    }
}

/*
 * Stores the user's virtual background choice per user and pushes it to an AVProvider. The choice
 * is saved as one name from selections, under key vvb, in a preferences file named after the
 * session's user id. Index 0 is None, index 1 is BigBlur, and the rest are image names in the
 * images folder. setSelection writes the choice, and while a session video provider exists it
 * applies the choice at once through applyToProvider.
 */
package com.belrazo.binder.ui.meet

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.belrazo.mxvideo.AVProvider
import com.belrazo.util.Log
import java.io.File
import app.meet.SessionManager

object VirtualBackgroundSettings {
    private val TAG = VirtualBackgroundSettings::class.java.simpleName
    val selections: ArrayList<String> = ArrayList()

    @JvmStatic
    fun isVirtualBackgroundSupported(ctx: Context): Boolean {
        var supported = AVProvider.getInstance(ctx, null).canSupportVirtualBackground()
        // Only outside a session is the AVProvider instance obtained for this check released
        // again.
        if (LiveMeetManager.getInstance().getVideoProvider() != null) {
            Log.d(TAG, "canSupportVideoVirtualBackground(session): {}", supported)
        } else {
            AVProvider.releaseInstance()
            Log.d(TAG, "canSupportVideoVirtualBackground(out of session): {}", supported)
        }
        return supported
    }

    private fun getPreferences(ctx: Context): SharedPreferences {
        val name = "user_cfg_" + SessionManager.getInstance().session.userId
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private fun readSelection(ctx: Context): String {
        // Falls back to None when nothing is stored, and the !! relies on that non-null default.
        val selection = getPreferences(ctx).getString("vvb", selections[0])
        Log.d(TAG, "read selection: " + selection)
        return selection!!
    }

    private fun writeSelection(ctx: Context, selection: String) {
        val editor = getPreferences(ctx).edit()
        editor.putString("vvb", selection)
        // apply writes to disk asynchronously, but the in-memory value changes at once, so the
        // readSelection in applyToProvider already sees it.
        editor.apply()
        Log.d(TAG, "write selection: " + selection)
    }

    @JvmStatic
    fun indexOfSelection(ctx: Context): Int {
        val selection = readSelection(ctx)
        val index = selections.indexOf(selection)
        // A stored name that is not in the list, such as an image name no longer present, maps to
        // 0, which is None.
        return if (index < 0) 0 else index
    }

    fun setSelection(ctx: Context, selIndex: Int) {
        var selIndex = selIndex
        var selection: String
        // An out-of-range index such as -1, or 9 when there are nine entries, is stored as None.
        if (selIndex < 0 || selIndex >= selections.size) {
            selIndex = 0
        }
        selection = selections[selIndex]
        writeSelection(ctx, selection)
        val sessionHolderProvider = LiveMeetManager.getInstance().getVideoProvider()
        if (sessionHolderProvider != null) {
            val avProvider = sessionHolderProvider.avProvider
            applyToProvider(ctx, avProvider)
        }
    }

    @JvmStatic
    fun applyToProvider(ctx: Context, provider: AVProvider) {
        val libFolder = com.belrazo.binder.ui.meet.libFolder(ctx)
        val vvbLibFile = File(libFolder, "libmxmetalnet.so")
        // Without the library file nothing is applied, not even None.
        if (vvbLibFile.exists()) {
            provider.setVVBSoPath(vvbLibFile.path)
            Log.d(TAG, "setLibPath: " + vvbLibFile.path)
            val selection = readSelection(ctx)
            if (selection == selections[0]) {
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.None)
                Log.d(TAG, "setImage: None")
            } else if (selection == selections[1]) {
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.BigBlur)
                Log.d(TAG, "setImage: Blur")
            } else if (selections.contains(selection)) {
                val virtualBackgroundFolder = com.belrazo.binder.ui.meet.imagesFolder(ctx)
                val selectedImageFile = File(virtualBackgroundFolder, selection)
                if (selectedImageFile.exists()) {
                    val uri = Uri.parse("file://" + selectedImageFile.path)
                    provider.setBackgroundBitmap(uri, AVProvider.VideoVBType.Image)
                    Log.d(TAG, "setImage: $uri")
                } else {
                    Log.d(TAG, "setImage failed: file[" + selectedImageFile.path + "] does not exist")
                }
            } else {
                // A stored name that is not in selections clears the background.
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.None)
                Log.d(TAG, "setImage: None")
            }
        } else {
            Log.w(TAG, "setLibPath failed: file[" + vvbLibFile.path + "] does not exist")
        }
    }

    @JvmStatic
    fun isVirtualBackgroundActive(ctx: Context): Boolean {
        // Any choice other than None counts as active, but only if the support check also passes.
        val active = indexOfSelection(ctx) > 0
        return active && isVirtualBackgroundSupported(ctx)
    }

    /**
     * The order matters, because applyToProvider matches None and BigBlur by position 0 and 1.
     */
    init {
        selections.add("None")
        selections.add("BigBlur")
        selections.add("virtual-background-1.jpg")
        selections.add("virtual-background-2.jpg")
        selections.add("virtual-background-3.jpg")
        selections.add("virtual-background-4.jpg")
        selections.add("virtual-background-5.jpg")
        selections.add("virtual-background-6.jpg")
        selections.add("virtual-background-7.jpg")
    }
}

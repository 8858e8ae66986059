/*
 * Abstract base fragment that turns "add file" menu entries, keyed by integer id, into pickers,
 * camera capture, document scanning, whiteboards, web notes, the content library, location sharing
 * and new-action screens, and sends what they return to the presenter's import methods.
 * onEntryClick merges each click's params into the fragment arguments, and later steps read
 * REQUEST_FROM and the BinderFolderVO target folder back from those arguments. Results come back
 * through four paths: the Activity Result launchers held as properties, onActivityResult forwarded
 * to ResultHelper, image processor messages arriving through handleMessage, and a local broadcast
 * that carries whiteboard pages. Subclasses must set userBinder before any entry is clicked. The
 * receiver is registered in onCreate and removed in onDestroy.
 */
package fileimport

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import binderselect.BinderSelectFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthLauncher
import com.talmelor.service.docusign.DSActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UIHelper
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.binder.ui.webclip.WebClipLauncher
import com.belrazo.binder.ui.webnote.WEditorFragment
import com.belrazo.mxvideo.util.MXCamerasUtil
import com.belrazo.util.Log
import contentlibrary.ContentLibraryListFragment
import app.core.AppContext
import core.BinderExtraProvider
import integration.LocationProvider
import kotlinx.coroutines.launch
import location.LocationPickerFragment
import app.model.Attachment
import app.model.UserBinder
import mvp.MvpFragment
import org.parceler.Parcels
import permission.PermissionHelper
import res.R
import services.ServiceRegistry
import app.meet.SessionManager
import com.belrazo.binder.ui.task.ImageProcessor
import app.util.BinderUtil
import app.util.CameraUtils
import app.util.DateTimeUtils
import util.FilePathResolver
import app.util.FilePicker
import util.LocationUtil
import util.ResultHelper
import java.io.File

/**
 * Subclasses pick the presenter type and supply setupActions; this class implements the
 * entry-click, result-callback and alert, progress and error hooks.
 */
abstract class AddFileFragment<P : FileImportPresenter<*>> : MvpFragment<P>(), ActionsInteractor.Listener,
    AddFileEntryListener, ResultHelper.Callback {
    /**
     * Created on the first showAlert call and set back to null by its own callback through
     * clearAlertDialog, so the next showAlert builds a new one; dismissAlert does nothing while it
     * is null.
     */
    private var alertDialog: MXAlertDialog.AlertListener? = null
    /**
     * Set only by whiteboard entry 60 when the request comes from FILES, and read by
     * whiteboardReceiver so the returned page lands in that same folder; it keeps the last such
     * folder until another FILES whiteboard replaces it.
     */
    private var selectedFolder: Attachment? = null

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires. A
     * DOCUSIGN result continues to startDocusignAuth, any other provider shows a general error,
     * and a null result is ignored without feedback.
     */
    private val oAuthLauncher = OAuthLauncher.register(
        this,
        { auth ->
            Log.d(TAG, "auth success: $auth")
            if (auth != null) {
                if (auth.provider == AuthProvider.DOCUSIGN) {
                    startDocusignAuth(auth)
                } else {
                    UIHelper.showGeneralError(requireContext())
                }
            }
        },
        { errorCode, message ->
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
            UIHelper.showGeneralError(requireContext())
        }
    )

    /**
     * OpenMultipleDocuments yields a null or empty list when nothing is chosen, and in that case
     * no dialog appears. The folder is read once for the confirmation dialog and again when the
     * user confirms, so the import uses whatever the arguments hold at that moment.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        Log.d(BINDER_TAG, "Pick files, {}", uris)
        if (uris.isNullOrEmpty()) return@registerForActivityResult

        UIHelper.showUploadConfirmation(context, true, mUserBinder, getFolderArgument()) { _: DialogInterface, _: Int ->
            presenter!!.importUris(uris, getFolderArgument())
        }
    }

    /**
     * PickContact yields a single contact URI, or null when cancelled; onUriPicked drops the null
     * case.
     */
    private val contactPickerLauncher = registerForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        onUriPicked(this, uri)
    }

    /**
     * Any result code other than RESULT_OK is ignored. On confirmation, the "file_name" extra is
     * treated as a path, and its last segment becomes the display name: "/a/b/scan.pdf" is
     * imported with the name "scan.pdf".
     */
    private val docScanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult

            UIHelper.showUploadConfirmation(context, true, mUserBinder, getFolderArgument()) { _, _ ->
                val fileName = result.data?.getStringExtra("file_name")
                Log.d(BINDER_TAG, "Doc Scan file created: $fileName")

                presenter?.let {
                    val file = File(fileName!!)
                    it.importScannedFile(getFolderArgument(), file.path, file.name)
                }
            }
        }

    /** The binder files are added to; subclasses set it (as userBinder) when they are created. */
    @JvmField
    protected var userBinder: UserBinder? = null
    /**
     * Non-null view of userBinder. Reading it before a subclass sets userBinder throws through the
     * !! operator, and assigning it writes through to userBinder.
     */
    protected var mUserBinder: UserBinder
        get() = userBinder!!
        set(value) { userBinder = value }

    /**
     * Every instance registered in onCreate receives the broadcast, but it acts only when its own
     * REQUEST_FROM is CHAT or FILES and the action string matches.
     */
    private val whiteboardReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val from = requestFrom
            if ("com.belrazo.temp.whiteboard" != action || ("CHAT" != from && "FILES" != from)) {
                return
            }
            // The typed getParcelableExtra overload exists from API 33; older releases fall back
            // to the deprecated untyped call, and both give null when the extra is missing.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra("pager", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>("pager")
            }
            // The page arrives wrapped by Parceler and is unwrapped here; when no page comes back,
            // nothing is imported.
            val bPage: BinderPageVO? = Parcels.unwrap(parcelable)
            if (bPage != null) {
                // The title is the localized whiteboard label joined to the formatted current time
                // by an underscore, the same rule entry 60 uses.
                val title = AppContext.getString(R.string.whiteboard) + "_" + DateTimeUtils.formatCurrentTime(
                    activity
                )
                // Elements 0 and 1 of the screen size are passed to the presenter in that order as
                // the page dimensions.
                val size: IntArray = UIHelper.getScreenSize(requireActivity().application)
                presenter!!.addWhiteboardPage(selectedFolder, size[0], size[1], title, bPage.toBinderPage())
            }
        }
    }

    /**
     * Read again from the arguments on every access, so after onEntryClick it reflects the params
     * of the most recent click; it is null when there are no arguments or no key.
     */
    private val requestFrom: String?
        get() = arguments?.getString("REQUEST_FROM")

    /**
     * Runs in lifecycleScope, so the call is cancelled if the fragment's lifecycle ends. Each
     * outcome dismisses the progress indicator: success opens DSActivity for the current binder,
     * and failure shows a general error.
     */
    private fun startDocusignAuth(auth: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressHelper.show(requireContext())
        ServiceRegistry.docuSign.authorize(
            lifecycleScope,
            auth,
            {
                ProgressHelper.dismiss()
                startActivity(DSActivity.createIntent(requireContext(), mUserBinder))
            },
            { _, _ ->
                ProgressHelper.dismiss()
                UIHelper.showGeneralError(requireContext())
            }
        )
    }

    /**
     * Cancel only closes the dialog. Connect fetches an auth state inside a coroutine, builds the
     * OAuth intent from the provider, that state and the service redirect URL, and launches
     * oAuthLauncher, whose callbacks handle the outcome.
     */
    private fun showLoginRequiredDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.login_required_title))
            .setMessage(getString(R.string.login_required_message))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.connect, DialogInterface.OnClickListener { _, _ ->
                lifecycleScope.launch {
                    Log.d(TAG, "onFileEntryClick: ENTRY_ID_DOCUSIGN. connecting...")
                    val state: String = ServiceRegistry.docuSign.fetchAuthState()
                    val intent = OAuthActivity.createIntent(
                        requireActivity(),
                        AuthProvider.DOCUSIGN,
                        state,
                        ServiceRegistry.docuSign.redirectUrl
                    )
                    this@AddFileFragment.oAuthLauncher.launch(intent)
                }
            })
            .show()
    }

    /**
     * The current binder and folder parcelables are copied unchanged from this fragment's
     * arguments, and each is null when absent. The selector opens inside MXStackActivity under the
     * tag "select_binder_fragment".
     */
    private fun openBinderSelector() {
        val params = Bundle()
        params.putString("sourceBoardId", mUserBinder.binderId)
        params.putBoolean("show_files", true)
        params.putBoolean("show_create_binder", false)
        params.putBoolean("show_current_binder", true)
        params.putBoolean("show_binder_directly", true)
        params.putInt("action_id", 121)
        val arguments = requireArguments()
        val currentBinder: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>("UserBinderVO")
        }
        params.putParcelable("UserBinderVO", currentBinder)
        val currentFolder: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("BinderFolderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>("BinderFolderVO")
        }
        params.putParcelable("BinderFolderVO", currentFolder)
        ActivityNavigator.startFragmentWithTag(
            activity,
            MXStackActivity::class.java,
            BinderSelectFragment::class.java.name,
            params,
            "select_binder_fragment"
        )
    }

    /**
     * Any earlier BinderFolderVO is removed before the new params are merged in. Without that
     * step, a folder from a previous click would survive a click whose params carry no folder, and
     * uploads would go to the wrong folder.
     */
    override fun onEntryClick(listener: View.OnClickListener?, id: Int, v: View?, params: Bundle?) {
        if (arguments == null) {
            arguments = Bundle()
        }
        if (requireArguments().containsKey("BinderFolderVO")) {
            requireArguments().remove("BinderFolderVO")
        }
        requireArguments().putAll(params)
        // Read once, after the merge, so every branch below that uses folder sees the folder from
        // this click's params.
        val folder: Attachment? = getFolderArgument()

        when (id) {
            9 -> openBinderSelector()
            320 -> takePhoto()
            330 -> takeVideo()
            300 -> pickPhotos()
            310 -> pickVideos()
            // CHAT creates the whiteboard with no folder. FILES saves the folder for
            // whiteboardReceiver and then creates the whiteboard in it. Any other REQUEST_FROM, or
            // a null presenter, does nothing.
            60 -> {
                val requestFrom = params!!.getString("REQUEST_FROM")
                val title = AppContext.getString(R.string.whiteboard) + "_" + DateTimeUtils.formatCurrentTime(
                    activity
                )
                val size: IntArray = UIHelper.getScreenSize(requireActivity().application)
                if (presenter != null) {
                    if ("CHAT" == requestFrom) {
                        presenter!!.createWhiteboard(null, size[0], size[1], title)
                    } else if ("FILES" == requestFrom) {
                        selectedFolder = folder
                        presenter!!.createWhiteboard(folder, size[0], size[1], title)
                    }
                }
            }
            // The editor opens with request code 300, with no folder for CHAT and with the click's
            // folder for FILES; other sources do nothing.
            50 -> {
                val requestFrom = params!!.getString("REQUEST_FROM")
                if ("CHAT" == requestFrom) {
                    WEditorFragment.start(activity, this, 300, null, mUserBinder)
                } else if ("FILES" == requestFrom) {
                    WEditorFragment.start(activity, this, 300, folder, mUserBinder)
                }
            }
            40 -> openLocalStorage()
            80 -> {
                val requestFrom = params!!.getString("REQUEST_FROM")
                if ("CHAT" == requestFrom) {
                    WebClipLauncher.launch(mUserBinder, null)
                } else if ("FILES" == requestFrom) {
                    WebClipLauncher.launch(mUserBinder, folder)
                }
            }
            // The presenter gets the first chance to open the cloud source. Only when it returns
            // false does the same params bundle open FileEntryFragment.
            500 -> {
                if (!presenter!!.openCloudSource(folder)) {
                    ActivityNavigator.startFragment(
                        activity,
                        MXStackActivity::class.java,
                        FileEntryFragment::class.java.name,
                        params
                    )
                }
            }
            // When a LocationProvider instance exists, the location is shared through it and the
            // method returns; otherwise the permission request leads to the location picker.
            110 -> {
                if (LocationProvider.getInstance() != null) {
                    LocationProvider.getInstance().shareLocation(mUserBinder.binderId, null)
                    return
                }
                openLocation()
            }
            // The number passed as the action type depends on the org config flag: 79 when new
            // actions are enabled, 200 otherwise.
            35 -> {
                val actionBinderId = mUserBinder.binderId
                if (actionBinderId != null) {
                    startActivity(
                        NewActionActivity.createActionIntent(
                            requireContext(),
                            actionBinderId,
                            if (SessionManager.getInstance().orgConfig.isNewActionEnabled) 79 else 200
                        )
                    )
                } else {
                    startActivity(null)
                }
            }
            70 -> openBinderClip()
            // Delegated to the subclass.
            10 -> setupActions()
            100 -> openLocalContact()
            11 -> scanDoc()
            // The entry tag is cleared on the view before the click is forwarded, so v must be
            // non-null for this id.
            24 -> {
                v!!.setTag(R.id.tag_entry, null)
                listener?.onClick(v)
            }
            // E-sign is enabled when the binder is writable and not archived. A request from
            // "actions" disables files. A FILES request that has a folder passes that folder
            // copied into a Parceler-wrapped BinderFolderVO.
            8 -> {
                val args = Bundle()
                args.putString("binder_id", mUserBinder.binderId)
                val requestFrom = params!!.getString("REQUEST_FROM")
                args.putString("REQUEST_FROM", requestFrom)
                args.putBoolean(
                    "arg_enable_esign_in_content_library",
                    !BinderUtil.isReadOnly(mUserBinder) && !mUserBinder.isArchived
                )
                if ("actions" == requestFrom) {
                    args.putBoolean("arg_enable_file_in_content_library", false)
                }
                if ("FILES" == requestFrom && folder != null) {
                    val vo = BinderFolderVO()
                    vo.copyFrom(folder)
                    args.putParcelable("BinderFolderVO", Parcels.wrap(vo))
                }

                // [START]Support actions
                val actionsSupported =
                    !BinderUtil.isReadOnly(mUserBinder) && !mUserBinder.isSocial && !mUserBinder.isChannel && !mUserBinder.isArchived
                Log.d(TAG, "onFileEntryClick: ENTRY_ID_CONTENT_LIBRARY, actionsSupported=" + actionsSupported)
                args.putBoolean("arg_is_support_transaction", actionsSupported)
                args.putBoolean("arg_enable_todo_in_content_library", actionsSupported)
                // [END]Support actions

                ActivityNavigator.startFragmentWithTag(
                    activity,
                    MXStackActivity::class.java,
                    ContentLibraryListFragment::class.java.name,
                    args,
                    ContentLibraryListFragment::class.java.name
                )
            }
            // Entries 31, 32, 33 and 34 differ only in the number passed to createActionIntent
            // (10, 20, 30 and 40), while 37 goes through createIntegrationIntent with a fixed
            // integration name.
            31 -> {
                val actionBinderId = mUserBinder.binderId
                if (actionBinderId != null) {
                    startActivity(
                        NewActionActivity.createActionIntent(
                            requireContext(),
                            actionBinderId,
                            10
                        )
                    )
                } else {
                    startActivity(null)
                }
            }
            37 -> {
                val actionBinderId = mUserBinder.binderId
                if (actionBinderId != null) {
                    startActivity(
                        NewActionActivity.createIntegrationIntent(
                            requireContext(),
                            actionBinderId,
                            "Jumio"
                        )
                    )
                } else {
                    startActivity(null)
                }
            }
            32 -> {
                val actionBinderId = mUserBinder.binderId
                if (actionBinderId != null) {
                    startActivity(
                        NewActionActivity.createActionIntent(
                            requireContext(),
                            actionBinderId,
                            20
                        )
                    )
                } else {
                    startActivity(null)
                }
            }
            33 -> {
                val actionBinderId = mUserBinder.binderId
                if (actionBinderId != null) {
                    startActivity(
                        NewActionActivity.createActionIntent(
                            requireContext(),
                            actionBinderId,
                            30
                        )
                    )
                } else {
                    startActivity(null)
                }
            }
            34 -> {
                val actionBinderId = mUserBinder.binderId
                if (actionBinderId != null) {
                    startActivity(
                        NewActionActivity.createActionIntent(
                            requireContext(),
                            actionBinderId,
                            40
                        )
                    )
                } else {
                    startActivity(null)
                }
            }
            // When the docuSign service is not connected, the login dialog starts the OAuth flow
            // that ends in startDocusignAuth; when it is connected, DSActivity opens directly.
            36 -> if (!ServiceRegistry.docuSign.isConnected) {
                showLoginRequiredDialog()
            } else {
                startActivity(DSActivity.createIntent(requireContext(), mUserBinder))
            }

            else -> {
                // Ids not listed above go to the app's fileSourceProvider together with the
                // downloads path, REQUEST_FROM and flattened=false, plus the folder for FILES
                // requests; with no provider the click does nothing.
                val extra: BinderExtraProvider? = AppContext.getInstance().extraProvider
                val provider = extra?.fileSourceProvider
                if (provider != null) {
                    val args = Bundle()
                    args.putString("downloads", AppContext.getInstance().downloadsPath)
                    val requestFrom = params!!.getString("REQUEST_FROM")
                    args.putString("REQUEST_FROM", requestFrom)
                    args.putBoolean("flattened", false)
                    if ("FILES" == requestFrom) {
                        val arguments = requireArguments()
                        val folder3: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                            arguments.getParcelable("BinderFolderVO", Parcelable::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            arguments.getParcelable<Parcelable>("BinderFolderVO")
                        }
                        args.putParcelable("BinderFolderVO", folder3)
                    }
                    provider.open(activity, id, args)
                }
            }
        }
    }

    /**
     * Called for entry id 10.
     */
    abstract fun setupActions()

    /**
     * Like the other open, take and pick helpers, it returns quietly when detached from an
     * activity and does the launch inside the callback given to PermissionHelper, passing that
     * callback's Int on as startCode.
     */
    private fun openLocalStorage() {
        Log.d(BINDER_TAG, "openLocalStorage()")
        val act = activity ?: return
        PermissionHelper.requestPermissions(act, 20150) { launchFilePicker(this, it) }
    }

    private fun openLocalContact() {
        Log.d(BINDER_TAG, "openLocalContact()")
        val act = activity ?: return
        PermissionHelper.requestPermissions(act, 20130) { launchContactPicker(this, it) }
    }

    /**
     * launchCamera sets the capturing flag, and onTakePhoto2 clears it again.
     */
    private fun takePhoto() {
        Log.d(BINDER_TAG, "takePhoto()")
        val act = activity ?: return
        PermissionHelper.requestPermissions(act, 20170) { launchCamera(this, it) }
    }

    private fun takeVideo() {
        Log.d(BINDER_TAG, "takeVideo()")
        val act = activity ?: return
        PermissionHelper.requestPermissions(act, 20171) { launchVideoCamera(this, it) }
    }

    private fun pickPhotos() {
        Log.d(BINDER_TAG, "pickPhotos()")
        val act = activity ?: return
        PermissionHelper.requestPermissions(act, 20151) { launchPhotoPicker(this, it) }
    }

    private fun pickVideos() {
        Log.d(BINDER_TAG, "pickVideos()")
        val act = activity ?: return
        PermissionHelper.requestPermissions(act, 20152) { launchVideoPicker(this, it) }
    }

    /**
     * Below API 21 nothing happens. Otherwise the scanner result returns through docScanLauncher.
     */
    private fun scanDoc() {
        Log.d(BINDER_TAG, "scanDoc()")
        val act = activity ?: return
        if (Build.VERSION.SDK_INT < 21) // android from 21
            return

        PermissionHelper.requestPermissions(act, 20290) { launchDocScan(act, this, it) }
    }

    /**
     * Returns null when the key is absent. Otherwise it unwraps the Parceler BinderFolderVO and
     * converts it, reading the current arguments on every call.
     */
    private fun getFolderArgument(): Attachment? {
        if (!requireArguments().containsKey("BinderFolderVO")) {
            return null
        }

        val arguments = requireArguments()
        val argId: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("BinderFolderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>("BinderFolderVO")
        }
        val folderVO: BinderFolderVO = Parcels.unwrap(argId)
        return folderVO.toBinderFolder()
    }

    /**
     * A null location is logged and dropped. A folder is attached only when REQUEST_FROM is FILES,
     * and the location name is resolved before the import.
     */
    private fun onGeoLocation(location: ImageProcessor.BitmapInfo?) {
        Log.d(BINDER_TAG, "onGeoLocation()")
        if (location == null) {
            Log.e(BINDER_TAG, "Invalid parameters location=" + location)
            return
        }
        var folder: Attachment? = null
        if ("FILES" == requestFrom) {
            folder = getFolderArgument()
        }
        val locationName = LocationUtil.getLocationName(location, activity)
        presenter?.importLocation(location, folder, locationName)
    }

    /**
     * Does nothing while no alert listener exists.
     */
    override fun dismissAlert() {
        alertDialog?.let { MXAlertDialog.dismissAlert(it) }
    }

    /**
     * A null list is logged and ignored. Exactly one item goes through importPhoto, and any other
     * count goes through importPhotos: a list of 3 uses importPhotos, and so does an empty list.
     */
    private fun onPickPhotos2(uris: List<ImageProcessor.BitmapInfo>?) {
        Log.d(BINDER_TAG, "onPickPhotos()")
        if (uris == null) {
            Log.e(BINDER_TAG, "Invalid parameters pics=" + uris)
            return
        }
        var folder: Attachment? = null
        if ("FILES" == requestFrom) {
            folder = getFolderArgument()
        }
        if (uris.size == 1) {
            presenter?.importPhoto(uris[0], folder)
        } else {
            presenter?.importPhotos(uris, folder)
        }
    }

    /**
     * A null video is ignored. A folder is attached only for FILES requests.
     */
    private fun onPickVideos2(data: ImageProcessor.VideoInfo?) {
        if (data == null) {
            return
        }
        Log.d(BINDER_TAG, "onPickVideos() - succeed")
        var folder: Attachment? = null
        if ("FILES" == requestFrom) {
            folder = getFolderArgument()
        }
        presenter?.importVideo(data, folder)
    }

    /**
     * The capturing flag is cleared first, so it is reset even when no photo comes back.
     */
    private fun onTakePhoto2(data: ImageProcessor.BitmapInfo?) {
        UIHelper.setCapturing(false, activity)
        if (data == null) {
            return
        }
        Log.d(BINDER_TAG, "onTakePhoto() succeed")
        var folder: Attachment? = null
        if ("FILES" == requestFrom) {
            folder = getFolderArgument()
        }
        presenter?.importPhoto(data, folder)
    }

    /**
     * The listener is built once and reused; its callback clears the reference after the alert is
     * handled.
     */
    override fun showAlert() {
        if (alertDialog == null) {
            alertDialog = MXAlertDialog.AlertListener { clearAlertDialog() }
        }
        MXAlertDialog.showAlert(
            activity,
            getString(R.string.alert_message),
            alertDialog
        )
    }

    private fun clearAlertDialog() {
        alertDialog = null
    }

    /**
     * Every result delivered here is forwarded to ResultHelper with this fragment as the callback,
     * the binder and the folder read at this moment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ResultHelper.handleActivityResult(
            activity,
            this,
            requestCode,
            resultCode,
            data,
            true,
            mUserBinder,
            getFolderArgument()
        )
    }

    /**
     * Paired with the unregistration in onDestroy, so the receiver is live for the fragment's
     * whole created lifetime.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter("com.belrazo.temp.whiteboard")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(whiteboardReceiver, filter)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(whiteboardReceiver)
        super.onDestroy()
    }

    /**
     * The launch runs only after the permission callback; the meeting and camera checks happen in
     * launchBinderClip.
     */
    private fun openBinderClip() {
        val act = activity ?: return
        PermissionHelper.requestPermissions(act, 20140) { launchBinderClip(act, this, it) }
    }

    /**
     * Mirrors onTakePhoto2: the capturing flag is cleared before the null check.
     */
    private fun onTakeVideo2(data: ImageProcessor.VideoInfo?) {
        UIHelper.setCapturing(false, activity)
        if (data == null) {
            return
        }
        Log.d(BINDER_TAG, "onTakeVideo() succeed")
        var folder: Attachment? = null
        if ("FILES" == requestFrom) {
            folder = getFolderArgument()
        }
        presenter?.importVideo(data, folder)
    }

    /**
     * The picker opens for result with request code 10 through launchLocationPicker.
     */
    private fun openLocation() {
        Log.d(BINDER_TAG, "openLocation()")
        val act = activity ?: return
        PermissionHelper.requestPermissions(act, 20180) { launchLocationPicker(this, it) }
    }

    /**
     * Errors are shown with the current context, which may be null if the fragment is detached.
     */
    override fun showError(errorCode: Int, message: String?) {
        UIHelper.showError(context, errorCode, message)
    }

    /**
     * This class shows no progress indicator for presenter progress calls.
     */
    override fun showProgress(message: String?, show: Boolean) {}

    /**
     * Handle messages via handler
     */
    override fun handleMessage(msg: Message?) {
        // Every message goes to the image processor handler.
        handleImageProcessorMessage(msg)
    }

    /**
     * Handle image processor messages
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleImageProcessorMessage(msg: Message?) {
        // Only messages with what 1012 are handled. arg1 selects the handler (1 and 6 both mean a
        // photo), obj is cast without a check, and unknown arg1 values are ignored.
        if (msg != null && msg.what == 1012) {
            when (msg.arg1) {
                1, 6 -> onTakePhoto2(msg.obj as ImageProcessor.BitmapInfo)
                2 -> onPickPhotos2(msg.obj as List<ImageProcessor.BitmapInfo>)
                4 -> onPickVideos2(msg.obj as ImageProcessor.VideoInfo)
                5 -> onTakeVideo2(msg.obj as ImageProcessor.VideoInfo)
                8 -> onGeoLocation(msg.obj as ImageProcessor.BitmapInfo)
                else -> {}
            }
        }
    }

    /**
     * The helpers take the fragment as thisRef so they can reach its private launchers, its
     * presenter and getFolderArgument.
     */
    companion object {
        private const val TAG = "AddFileFragment"
        private const val BINDER_TAG = "BinderFragment"

        /**
         * A URI that does not resolve to a file path is dropped silently. The display name is the
         * last path segment of the resolved path.
         */
        private fun importUri(thisRef: AddFileFragment<*>, uri: Uri, dialog: DialogInterface, which: Int) {
            val filePath = FilePathResolver.getFilePathFromUri(thisRef.activity, uri)
            if (filePath != null) {
                val file = File(filePath)
                thisRef.presenter?.importFile(thisRef.getFolderArgument(), filePath, file.name)
            }
        }

        private fun launchFilePicker(thisRef: AddFileFragment<*>, startCode: Int) {
            try {
                thisRef.filePickerLauncher.launch(arrayOf("*/*"))
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
                Toast.makeText(
                    thisRef.context,
                    R.string.no_app_found,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * The PickContact contract takes no input, hence null.
         */
        private fun launchContactPicker(thisRef: AddFileFragment<*>, startCode: Int) {
            thisRef.contactPickerLauncher.launch(null)
        }

        /**
         * The scanner activity is started through the registered launcher so its result reaches
         * docScanLauncher's callback.
         */
        private fun launchDocScan(ctx: FragmentActivity, thisRef: AddFileFragment<*>, startCode: Int) {
            val intent = Intent(ctx, DocScanActivity::class.java)
            thisRef.docScanLauncher.launch(intent)
        }

        /**
         * Null means the pick was cancelled. Otherwise the import waits for the user to confirm
         * the upload dialog.
         */
        private fun onUriPicked(thisRef: AddFileFragment<*>, uri: Uri?) {
            if (uri == null) return
            UIHelper.showUploadConfirmation(thisRef.context, true, thisRef.mUserBinder, thisRef.getFolderArgument()) { dialog, which ->
                importUri(thisRef, uri, dialog, which)
            }
        }

        /**
         * Passes the fragment itself to FilePicker, unlike the document and contact pickers, which
         * use registered launchers.
         */
        private fun launchPhotoPicker(thisRef: AddFileFragment<*>, startCode: Int) {
            FilePicker.pickImages(thisRef, 12, true)
        }

        private fun launchVideoPicker(thisRef: AddFileFragment<*>, startCode: Int) {
            FilePicker.pickVideos(thisRef, 5, false)
        }

        /**
         * Marks capture as active before starting the camera; onTakeVideo2 resets the flag.
         */
        private fun launchVideoCamera(thisRef: AddFileFragment<*>, startCode: Int) {
            UIHelper.setCapturing(true, thisRef.activity)
            CameraUtils.takeVideo(thisRef, 6)
        }

        /**
         * Marks capture as active before starting the camera; onTakePhoto2 resets the flag.
         */
        private fun launchCamera(thisRef: AddFileFragment<*>, startCode: Int) {
            UIHelper.setCapturing(true, thisRef.activity)
            CameraUtils.takePhoto(thisRef, 3)
        }

        /**
         * Stops with an alert while a meeting is in progress. It also stops with only a log entry
         * when no front camera exists, since getFrontCameraId returns -1 in that case.
         */
        private fun launchBinderClip(ctx: FragmentActivity, thisRef: AddFileFragment<*>, startCode: Int) {
            if (LiveMeetManager.isMeetInProgress()) {
                MXAlertDialog.showAlert(
                    AppContext.getContext(),
                    AppContext.getString(R.string.meet_in_progress),
                    null
                )
                return
            }

            Log.d(BINDER_TAG, "all permission already granted, prepare binder clip...")
            if (MXCamerasUtil.getFrontCameraId() == -1) {
                Log.i(BINDER_TAG, "no camera can do binder clip...")
                return
            }

            BinderNavigator.startBinderClip(ctx, thisRef.mUserBinder, thisRef.getFolderArgument())
        }

        /**
         * Starts LocationPickerFragment inside MXStackActivity for result, targeting this fragment
         * with request code 10 and no arguments.
         */
        private fun launchLocationPicker(thisRef: AddFileFragment<*>, startCode: Int) {
            ActivityNavigator.startFragmentForResult(
                thisRef.activity,
                thisRef,
                10,
                MXStackActivity::class.java,
                LocationPickerFragment::class.java.name,
                null,
                null
            )
        }
    }
}

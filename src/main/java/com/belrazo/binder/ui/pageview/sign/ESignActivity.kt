/*
 * Hosts one of four e-sign screens, chosen by the "arg_type" extra, and turns certain bus events
 * into blocking dialogs. Callers build the launch intent through the companion factories, which
 * also store the launching context in a static field. The flow-finish dialog's exit button uses
 * that context to return to the launching activity, or else just finishes. In edit mode, onCreate
 * subscribes an ActionObjectSubscriber either to the passed file or to a document built from
 * workflow extras, and onDestroy unsubscribes it. Bus events are acted on only in edit mode, while
 * a local broadcast closes the screen at any time.
 */
package com.belrazo.binder.ui.pageview.sign

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.util.Log
import app.model.Document2
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import com.belrazo.binder.ui.meet.CoBrowseFragment
import app.binder.signee.SelectSignersFragment
import app.binder.signee.SigneeFinishFragment
import app.binder.signee.SigneeNextFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import dialog.AlertDialogBuilder
import annotation.AnnotationManager
import event.BusEvent
import parcel.ParcelUtils
import app.action.ActionObjectSubscriber
import base.BaseActivity
import base.BaseFragment
import com.belrazo.binder.ui.util.ActivityNavigator

class ESignActivity : BaseActivity() {

    /**
     * Built once, on the first call to showFlowFinishDialog, so its message is fixed by that first
     * call; later events with other flags show the same text again.
     */
    private var flowFinishDialog: AlertDialog? = null
    private var exitDialog: AlertDialog? = null
    private var signatureController: ActionObjectSubscriber? = null

    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager, so only
     * in-app broadcasts reach it; a matching broadcast finishes the activity whether or not it is
     * in edit mode.
     */
    private val closeReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            if ("action_close_page_from_content_library" == intent.action){
                Log.i(TAG, "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY")
                finish()
            }
        }
    }

    companion object {
        private const val TAG = "ESignActivity"

        /**
         * Static, so it is shared by every instance; each factory overwrites it, and it is cleared
         * only when an instance is finishing, in onPause or onDestroy.
         */
        private var contextFrom: Context? = null

        //region obtain intent of this Activity
        /**
         * Obtain an intent to start this e-sign activity.
         *
         * @param context Context instance to start this activity.
         */
        @JvmStatic
        fun createIntentWithOrigin(context: Context, binderId: String?, signatureFile: Document2?,
                       orgSignatureId: String?, orgBinderId: String?, type: Int, isEdit: Boolean,
                       args: Bundle?): Intent {
            // The caller-supplied args are copied last, so any of their keys that repeat one set
            // above replace it; for example, an "arg_type" inside args overrides the type
            // parameter.
            rememberContext(context)
            val intent = Intent(context, ESignActivity::class.java)
            intent.putExtra("binderId", binderId)
            if (signatureFile != null) {
                val vo = BinderFileVO()
                vo.objectId = signatureFile.objectId
                vo.itemId = signatureFile.id
                intent.putExtra("BinderFileVO", ParcelUtils.wrap(vo))
            }
            intent.putExtra("edit_org_binder_id", orgBinderId)
            intent.putExtra("edit_org_signature_id", orgSignatureId)
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", isEdit)
            if (args != null) {
                intent.putExtras(args)
            }
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as the Application.
            if (context is Application) {
                // Should run in a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        @JvmStatic
        fun createEditIntent(
            context: Context,
            binderId: String?,
            signatureFile: Document2?,
            type: Int,
            arg: Bundle
        ):Intent {
            rememberContext(context)
            val intent = Intent(context, ESignActivity::class.java)
            // Unlike createIntentWithOrigin, arg is copied first here, so the explicit extras
            // below win over matching keys in arg, and "e_sign_is_edit" always ends up true.
            intent.putExtras(arg)
            intent.putExtra("binderId", binderId)
            if (signatureFile != null) {
                val vo = BinderFileVO()
                vo.objectId = signatureFile.objectId
                vo.itemId = signatureFile.id
                intent.putExtra("BinderFileVO", ParcelUtils.wrap(vo))
            }
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", true)
            if (context is Application) {
                // Should run in a new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        @JvmStatic
        fun createIntent(context: Context, binderId: String?, signatureFile: Document2?, type: Int):Intent {
            // Produces a non-edit launch with no origin ids or extra args; since "e_sign_is_edit"
            // is false, onSubscribeEvent ignores every bus event for this instance.
            return createIntentWithOrigin(context, binderId, signatureFile,
                null, null, type, false, null)
        }
        //endregion obtain intent of this Activity

        /**
         * Remember the context which starts this activity and later use it to exit current activity.
         */
        fun rememberContext(context: Context?) {
            contextFrom = context
        }
    }

    /**
     * Handler click event on button to exit flow.
     */
    private fun onFlowFinishConfirm(dialog: DialogInterface, which: Int) {
        Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_FINISHED, contextFrom=$contextFrom")
        // contextFrom holds whatever the most recent factory call stored; when that is null or not
        // an Activity, the else branch only finishes this screen.
        if (contextFrom is Activity) {
            // Previous activity/task is alive, exit this task completely.
            ActivityNavigator.getInstance().returnTo(contextFrom as Activity)
        } else {
            finish()
        }
    }

    /**
     * isStepFinish only counts when isStep is true: only (true, true) gets the flow-finished
     * message, and every other combination, for example event 225 giving (true, false), gets the
     * exit message.
     */
    private fun showFlowFinishDialog(isStep: Boolean, isStepFinish: Boolean? = false) {
        if (flowFinishDialog == null) {
            val message: String =
                if (isStep) {
                    if (isStepFinish == true) {
                        getString(StringRes.flow_finished_message)
                    } else {
                        getString(StringRes.exit_message_format, getString(StringRes.exit_message_subject))
                    }
                } else {
                    getString(StringRes.exit_message_format, getString(StringRes.exit_message_subject))
                }
            // The dialog is built on the navigator's current activity when there is one, falling
            // back to this activity; because it is not cancelable, only the exit button closes it.
            flowFinishDialog = AlertDialogBuilder(ActivityNavigator.getInstance().getCurrentActivity() ?: this)
                .title(StringRes.esign_dialog_title)
                .message(message)
                .cancelable(false)
                .setNegativeButton(StringRes.exit_button) { dialog: DialogInterface, which: Int ->
                    onFlowFinishConfirm(
                        dialog,
                        which
                    )
                }
                .create()
        }
        val dialog = flowFinishDialog
        // This guard keeps repeated events from showing the same dialog a second time.
        if (dialog != null && !dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Handler click event on button to exit.
     */
    private fun onExitConfirm(dialog: DialogInterface, which: Int) {
        finish()
    }

    private fun showExitDialog() {
        if (exitDialog == null) {
            // The exit dialog is always built on this activity, and its button only finishes this
            // activity, never returning to contextFrom.
            exitDialog = AlertDialogBuilder(this)
                .title(StringRes.esign_dialog_title)
                .message(getString(StringRes.exit_message_format, getString(StringRes.exit_message_subject)))
                .cancelable(false)
                .setNegativeButton(StringRes.exit_button) { dialog: DialogInterface, which: Int ->
                    onExitConfirm(
                        dialog,
                        which
                    )
                }
                .create()
        }
        val dialog = exitDialog
        if (dialog != null && !dialog.isShowing) {
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both registrations happen before the content is set, and onDestroy undoes both.
        val closeFilter = IntentFilter("action_close_page_from_content_library")
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, closeFilter)
        EventBus.getDefault().register(this)

        setContentView(LayoutRes.activity_esign)

        var fragment: BaseFragment? = null
        // On recreation the fragment manager restores the earlier fragment, so nothing is added
        // here; the subscriber is not recreated either, so signatureController stays null on a
        // restored instance.
        if (savedInstanceState == null) {
            // A missing extra defaults to 2, which shows CoBrowseFragment; any value outside 1 to
            // 4 leaves fragment null, and no fragment is added.
            val type = intent.getIntExtra("arg_type", 2)
            when (type) {
                1 -> {
                    fragment = SigneeNextFragment.newInstance(
                        if (intent != null) intent.extras else null
                    )
                }
                2 -> {
                    fragment = CoBrowseFragment.newInstance(
                        if (intent != null) intent.extras else null
                    )
                }
                3 -> {
                    fragment = SigneeFinishFragment.newInstance(
                        if (intent != null) intent.extras else null
                    )
                }
                4 -> {
                    // Only type 4 disables AnnotationManager, and nothing in this activity enables
                    // it again.
                    AnnotationManager.getInstance().setEnabled(false)
                    fragment = SelectSignersFragment.newInstance(intent.extras)
                }
                else -> {
                }
            }

            //reuse ActionObjectSubscriber
            if (intent.getBooleanExtra("e_sign_is_edit", false)) {

                // A non-empty "workflow_binder_id" selects the mock branch, where the subscribed
                // document is built from ids instead of from the passed file.
                val isMockSigFlow = !TextUtils.isEmpty(intent.getStringExtra("workflow_binder_id"))
                if (!isMockSigFlow){
                    //not mock sig flow, reuse ActionObjectSubscriber

                    val file: BinderFileVO? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On API 33 and later the typed getParcelableExtra overload is used, and
                        // older versions use the untyped one; either result goes through
                        // ParcelUtils.unwrap and a cast to BinderFileVO.
                        intent.getParcelableExtra("BinderFileVO", Parcelable::class.java)
                    } else {
                        val parcelable = intent.getParcelableExtra<Parcelable?>("BinderFileVO")

                        if (parcelable is Parcelable) parcelable else null
                    }.let { pb -> ParcelUtils.unwrap(pb) as BinderFileVO? }
                    if (file != null) {
                        // A subscriber is created only when the file extra is present; onDestroy
                        // unsubscribes it.
                        signatureController = ActionObjectSubscriber()
                        val item = file.toSignatureFile()
                        signatureController?.subscribe(item)
                    }
                }else{
                    val workFlowBinderId =
                        intent.getStringExtra("workflow_binder_id")
                    val mockSigId =
                        intent.getStringExtra("mock_signature_id")
                    // The document carries only the two ids, and either may be null if its extra
                    // is absent.
                    val item = Document2().also {
                        it.setBinderId(workFlowBinderId)
                        it.setSignatureId(mockSigId)
                    }

                    signatureController = ActionObjectSubscriber()
                    signatureController?.subscribe(item)
                }
            }

            // set the e-sign fragment as the content of the activity
            if (fragment != null) {
                supportFragmentManager.beginTransaction()
                    .add(IdRes.fragment_container, fragment)
                    .commit()
                // Runs the add synchronously, so the fragment is attached before onCreate returns.
                supportFragmentManager.executePendingTransactions()
            }
        }
    }

    override fun onDestroy() {
        // isFinishing separates a real exit from a configuration-change destroy, so a recreated
        // instance still finds contextFrom set.
        if (isFinishing) {
            if (contextFrom != null) {
                Log.d(TAG, "onDestroy: releasing $contextFrom...")
            }

            contextFrom = null
        }
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)

        // Open dialogs are dismissed here so their windows do not outlive the activity they were
        // attached to.
        val mDialog = flowFinishDialog
        if (mDialog != null && mDialog.isShowing) {
            mDialog.dismiss()
        }
        val eDialog = exitDialog
        if (eDialog != null && eDialog.isShowing) {
            eDialog.dismiss()
        }

        // Releases the subscription made in onCreate; it does nothing when no subscriber was
        // created.
        signatureController?.unsubscribe()
    }

    /**
     * ON_PAUSE will be called when finish/start activity
     */
    override fun onPause() {
        super.onPause()

        // onPause runs before onDestroy when finishing, so contextFrom is cleared at this earlier
        // point.
        if (isFinishing) {
            if (contextFrom != null) {
                Log.d(TAG, "onPause: releasing $contextFrom...")
            }

            contextFrom = null
        }
    }

    @Subscribe
    fun onSubscribeEvent(busEvent: BusEvent) {

        // If the intent is null, the check is skipped and the event is handled anyway.
        if (intent != null) {
            val isEdit = intent.getBooleanExtra("e_sign_is_edit", false)
            if (!isEdit) {
                return
            }
        }

        // Codes 223 and 224 both show the exit dialog, 232 shows the flow-finished message, and
        // 225 and 226 show the flow dialog with the exit message.
        when (busEvent.getType()) {
            223 -> showExitDialog()
            // flow finished
            232 -> showFlowFinishDialog(true, true)
            225 -> showFlowFinishDialog(true)
            226 -> showFlowFinishDialog(false)
            224 -> showExitDialog()
            else -> {}
        }
    }
}

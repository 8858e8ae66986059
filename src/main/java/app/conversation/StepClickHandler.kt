/*
 * Routes a tapped workflow step to the activity that handles its type. It serves as a (Workflow,
 * WorkflowStep) -> Unit callback. For type 50, a mock signature first looks up its sign object
 * asynchronously and builds a detailed argument bundle before opening ESignActivity; any other
 * type-50 step opens ESignActivity directly. Types 60, 20, 70 and the group 30/31/40/41/73/74 open
 * NewActionActivity or NewEnvelopeActivity with baseObject cast to Task or Transaction. Step types
 * not listed are ignored.
 */
package app.conversation

import android.os.Bundle
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.util.Log
import app.meet.ESignObjectFinder
import app.meet.ResultCallback
import app.model.Document2
import app.model.Task
import app.model.Transaction
import app.model.Workflow
import app.model.WorkflowStep
import parcel.ParcelUtils

/**
 * Log tag shared by every log line in this file.
 */
private const val TAG = "WorkflowFragment"

/**
 * Opens the screen matching the type of a workflow step.
 */
internal class StepClickHandler(private val fragment: WorkflowStepsFragment, private val requestCode: Int) :
    Function2<Workflow, WorkflowStep, Unit> {

    /**
     * Entry point when the handler is called as a function; it only delegates.
     */
    override fun invoke(workflow: Workflow, step: WorkflowStep) {
        handleStep(workflow, step)
    }

    private fun handleStep(wf: Workflow, step: WorkflowStep) {
        when (step.type) {
            50 -> {
                // Type-50 steps must carry a non-null baseObject that is a Document2, or the !!
                // and the cast throw.
                if (step.baseObject!!.isMockSignature) {
                    val args = Bundle().apply {
                        putString("mock_signature_id", step.baseObject!!.id)
                    }
                    // The finder takes the step's temporary board view token, then searches using
                    // the document's own view token.
                    val esj = ESignObjectFinder()
                    esj.setViewToken(step.tmpBoardViewToken)
                    val docObj = step.baseObject as Document2
                    esj.findObject2(docObj.viewToken, object : ResultCallback<Document2> {
                        override fun onSuccess(esignObj: Document2?) {
                            Log.d(TAG, "findESignObject: success")
                            // The lookup finishes asynchronously, so the fragment may have been
                            // detached by then. The early return prevents requireActivity from
                            // throwing.
                            if (!fragment.isAdded) return
                            val binderFileVO = BinderFileVO().also {
                                it.copyFrom(esignObj)
                            }
                            args.putParcelable("BinderFileVO", ParcelUtils.wrap(binderFileVO))
                            args.putString("binderId", esignObj?.binderId)
                            // Marks the object as mock only while step.status is 0.
                            args.putBoolean(
                                "workflow_step_object_mock",
                                step.status == 0
                            )
                            // workflow binder id
                            args.putString("workflow_binder_id", fragment.getUserBinder().boardId)
                            // real signees
                            val signees = ArrayList<BinderSigneeVO>()
                            // Signees come from the step's document docObj, not from the looked-up
                            // esignObj. A null signee list yields an empty list.
                            docObj.signees?.forEach {
                                signees.add(BinderSigneeVO().also { vo ->
                                    vo.copyFrom(it)
                                })
                            }
                            Log.d(TAG, "openESignTemplate: signees=$signees")
                            args.putParcelable("workflow_esign_real_signees", ParcelUtils.wrap(signees))
                            // workflow step id
                            args.putString("workflow_step_id", step.id)
                            args.putString("work_flow_binder_id_for_skip_sequential_order", wf.binderId)
                            args.putString("work_flow_step_id_for_skip_sequential_order", step.id)
                            // Lets the fragment add step-specific extras to args before the intent
                            // is built.
                            fragment.prepareStepBundle(step, args)

                            fragment.startActivity(
                                ESignActivity.createEditIntent(
                                    fragment.requireActivity(),
                                    esignObj?.binderId,
                                    esignObj,
                                    4,
                                    args
                                )
                            )
                        }

                        // On failure the error is only logged, and no screen opens.
                        override fun onError3(errorCode: Int, errorMessage: String?) {
                            Log.e(TAG, "findESignObject: errorCode=$errorCode, message=$errorMessage")
                        }
                    })
                } else {
                    // Non-mock signatures pass only the two skip-sequential-order ids as extras.
                    val args = Bundle().apply {
                        putString("work_flow_binder_id_for_skip_sequential_order", wf.binderId)
                        putString("work_flow_step_id_for_skip_sequential_order", step.id)
                    }
                    fragment.startActivity(
                        ESignActivity.createIntentWithOrigin(
                            fragment.requireActivity(),
                            step.objectId, step.baseObject as Document2,
                            null, null,
                            4,
                            true,
                            args
                        )
                    )
                }
            }
            // baseObject must be a Task for this type, or the cast throws.
            60 -> {
                fragment.startActivity(
                    NewActionActivity.createTodoActionIntent(
                        fragment.requireContext(),
                        step.objectId,
                        step.baseObject as Task,
                        requestCode
                    )
                )
            }
            20 -> {
                fragment.startActivity(
                    NewActionActivity.createTransactionActionIntent(
                        fragment.requireContext(),
                        step.objectId,
                        step.baseObject as Transaction,
                        requestCode
                    )
                )
            }
            // This intent is built without requestCode, unlike the NewActionActivity branches.
            70 -> {
                fragment.startActivity(
                    NewEnvelopeActivity.createActionIntent(
                        fragment.requireContext(),
                        step.objectId,
                        step.baseObject as Transaction
                    )
                )
            }
            // These types open the same transaction action screen as type 20.
            30, 31, 40, 41, 73, 74 -> {
                fragment.startActivity(
                    NewActionActivity.createTransactionActionIntent(
                        fragment.requireContext(),
                        step.objectId,
                        step.baseObject as Transaction,
                        requestCode
                    )
                )
            }
        }
    }
}

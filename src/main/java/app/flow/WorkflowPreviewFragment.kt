/*
 * Shows a read-only preview of a template's workflow steps on top of WorkflowStepsFragment.
 * newInstance wraps the template as a parcelable view object in the fragment arguments, and
 * userBinder rebuilds a UserBinder from there. Every step preview gets a fixed preview type and,
 * when the template has them, its role labels. Steps show their assignees as users, and a 403 or
 * 404 error closes the preview.
 */
package app.flow

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.conversation.WorkflowStepsFragment
import app.model.User
import app.model.UserBinder
import app.model.WorkflowStep
import parcel.ParcelUtils
import com.belrazo.binder.ui.vo.UserBinderVO

class WorkflowPreviewFragment : WorkflowStepsFragment() {
    companion object factory {
        fun newInstance(template: UserBinder?): Fragment {
            val fragment = WorkflowPreviewFragment()
            // With a null template no arguments are set, so userBinder returns null and no role
            // labels are passed on.
            if (template != null) {
                val arguments = Bundle()
                val userBinderVO = UserBinderVO()
                userBinderVO.copyFrom(template)
                arguments.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO))
                fragment.arguments = arguments
            }
            return fragment
        }
    }

    private val enabled = true

    private val userBinder: UserBinder?
        get() {
            // Uses the typed getParcelable on API 33 and later and the older untyped form below
            // that. It is recomputed on every access, not cached.
            val userBinderVO: UserBinderVO? = ParcelUtils.unwrap(if (Build.VERSION.SDK_INT >= 33) this@WorkflowPreviewFragment.arguments?.getParcelable("UserBinderVO", Parcelable::class.java) else @Suppress("DEPRECATION") (this@WorkflowPreviewFragment.arguments?.getParcelable<Parcelable>("UserBinderVO") as? Parcelable))
            return userBinderVO?.toUserBinder()
        }

    override fun addPreviewArguments(step: WorkflowStep, arguments: Bundle?) {
        arguments?.putInt("workflow_preview_type", 100)
        if (userBinder != null) {
            val labels = userBinder?.workflow?.roleLabels
            if (labels != null) {
                arguments?.putParcelable("workflow_role_labels", ParcelUtils.wrap(labels))
            }
        }
    }

    override fun getStepUsers(step: WorkflowStep): List<User> {
        return step.assignees
    }

    override fun isEditMode(): Boolean {
        return false
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun onReset() {
        // Nothing to do here.
    }

    override fun onError(errorCode: Int, errorMessage: String?) {
        when (errorCode) {
            // Other error codes are ignored and the preview stays open.
            403, 404 -> dismissPreview()
        }
    }
}

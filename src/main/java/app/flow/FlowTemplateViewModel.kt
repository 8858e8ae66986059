/*
 * Fetches templates from the repository, keeps one entry per board id, sorts them by workflow
 * times and publishes them through templatesLiveData. The templates list holds only fetched
 * entries. The published copy may also start with the two companion placeholders when
 * shouldShowBlankWorkspace is true. selectedTemplateId feeds that check, so it must be set before
 * a fetch succeeds to change what that fetch publishes. The optional callback gets only success or
 * the repository's error code and message.
 */
package app.flow

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.config.FeatureFlags
import app.meet.ResultCallback
import app.meet.TemplateRepository
import app.model.UserBinder
import com.belrazo.util.Log

class FlowTemplateViewModel : ViewModel() {
    /**
     * Fixed entries shared by every instance, put at the head of the published list when the blank
     * workspace option applies.
     */
    companion object defaults {
        val blankWorkspace = UserBinder("blank_workspace", "")
        val workspaceTemplates = UserBinder("workspace_templates", "")
    }

    val templatesLiveData = MutableLiveData<List<UserBinder>>()
    private val repository = TemplateRepository()
    val templates = mutableListOf<UserBinder>()
    var selectedTemplateId: String? = null
        private set

    fun setSelectedTemplateId(id: String?) {
        selectedTemplateId = id
    }

    fun shouldShowBlankWorkspace(): Boolean {
        // True only when the feature flag is on and no template id is selected.
        return FeatureFlags.isBlankWorkspaceEnabled() && selectedTemplateId == null
    }

    fun retrieveTemplates(callback: ResultCallback<Void?>?) {
        repository.retrieveTemplates(object : ResultCallback<List<UserBinder>> {
            override fun onSuccess(data: List<UserBinder>?) {
                Log.d("FlowTemplateViewModel", "retrieveTemplates: ")
                // Cleared on each success, so entries from earlier fetches never carry over.
                templates.clear()
                if (data.isNullOrEmpty().not()) {
                    for (t in data!!) {
                        // Keeps the first entry seen for each board id and drops later ones.
                        if (templates.none { TextUtils.equals(it.boardId, t.boardId) }) {
                            templates.add(t)
                        }
                    }
                }
                // Most recently updated first, then most recently active (creation time when never active), then newest.
                templates.sortWith(
                    compareByDescending<UserBinder> { it.workflow?.updateTime }
                        .thenByDescending {
                            // A zero activeTime counts as never active, so creation time stands
                            // in: activeTime 0 with createdTime 500 sorts as 500. A null workflow
                            // yields null, which sorts last.
                            val activeTime = it.workflow?.activeTime
                            if (activeTime == 0L) it.workflow?.createdTime else activeTime
                        }
                        .thenByDescending { it.workflow?.createdTime }
                )
                // A copy, so the placeholders never enter templates itself.
                val sortedTemplates = templates.toMutableList()
                if (shouldShowBlankWorkspace()) {
                    sortedTemplates.add(0, blankWorkspace)
                    sortedTemplates.add(1, workspaceTemplates)
                }
                templatesLiveData.value = sortedTemplates
                callback?.onSuccess(null)
            }

            // Leaves templates and templatesLiveData unchanged and only forwards the error.
            override fun onError(errorCode: Int, message: String?) {
                Log.e("FlowTemplateViewModel", "retrieveTemplates: errorCode=$errorCode, message=$message")
                callback?.onError(errorCode, message)
            }
        })
    }
}

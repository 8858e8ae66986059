/*
 * Screen contract the workflow presenter drives: rendering milestones and steps, showing errors
 * and binder archive flags, and reporting load, unarchive, deletion and refresh events.
 */
package app.conversation

import app.model.WorkflowMilestone
import app.model.WorkflowStep

import app.mvp.BaseView

interface WorkflowView : BaseView{
   fun showWorkflow( milestones: List<WorkflowMilestone>,steps: List<WorkflowStep>, islocal: Boolean)
   fun showError(is404: Int, message: String?)
   fun onWorkflowDeleted()
   fun showBinderPermissions(archive: Boolean, isAutoArchive: Boolean)
   fun onLoadSuccess()
   fun onUnarchived()
   fun onUnarchiveFailed(i: Int, message: String)
   fun onTemplateDeleted()
   fun refresh()

}

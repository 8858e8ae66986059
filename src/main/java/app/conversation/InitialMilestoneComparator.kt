/*
 * Orders workflow milestones by ascending orderNumber for the first render after a load.
 */
package app.conversation

import app.model.WorkflowMilestone

class InitialMilestoneComparator : Comparator<WorkflowMilestone> {
   override fun compare(o1: WorkflowMilestone, o2: WorkflowMilestone): Int {
      return compareValues(o1.orderNumber, o2.orderNumber)
   }
}

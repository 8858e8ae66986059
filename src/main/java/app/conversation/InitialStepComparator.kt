/*
 * Orders workflow steps by ascending orderNumber for the first render.
 */
package app.conversation

import app.model.WorkflowStep

class InitialStepComparator : Comparator<WorkflowStep> {
   override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
      return compareValues(o1.orderNumber, o2.orderNumber)
   }
}

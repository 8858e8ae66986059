package com.belrazo.binder.ui.action

import app.model.WorkflowStep

/**
 * Compares by order number only. Equal numbers return 0, so a stable sort keeps their input order.
 */
internal class AscendingStepOrderComparator : Comparator<WorkflowStep> {
    /**
     * ordering ascendingly
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the
     *         first argument is less than, equal to, or greater than the
     *         second.
     * @throws NullPointerException if an argument is null and this
     *         comparator does not permit null arguments
     * @throws ClassCastException if the arguments' types prevent them from
     *         being compared by this comparator.
     */
    override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
        // Float comparison, so -0.0 sorts before 0.0 and NaN sorts after every other value.
        return o1.orderNumber.compareTo(o2.orderNumber)
    }
}

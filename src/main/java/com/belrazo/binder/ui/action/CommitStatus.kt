package com.belrazo.binder.ui.action

/**
 * Where an action commit stands: running, done, failed, or refused because the flow step is no
 * longer in a state that takes it.
 */
enum class CommitStatus {
    COMMITTING,
    COMMITTED,
    FAILED,
    FLOW_STEP_INVALID_STATUS;

    /** An action's buttons take taps unless a commit is running. */
    val isEnabled: Boolean get() = this != COMMITTING
}

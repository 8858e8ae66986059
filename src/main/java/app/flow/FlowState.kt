package app.flow

/**
 * Lifecycle state for flow conversation creation.
 */
enum class FlowState {
    /** State while the creation request is in flight. */
    COMMITTING,
    /** Conversation successfully created on the backend. */
    COMMITTED,
    /** Creation is redirected to switching the template. */
    SWITCHING_TEMPLATE,
    /** Creation failed — errorState carries the error. */
    FAILED
}

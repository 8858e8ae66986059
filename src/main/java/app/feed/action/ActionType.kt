package app.feed.action

/**
 * Feed action types.
 */
enum class ActionType(val code: String) {
    TODO("todo"),
    SIGNATURE("signature"),
    APPROVAL("approval"),
    ACKNOWLEDGE("acknowledge"),
    FILE_REQUEST("file_request"),
    MEET_REQUEST("meet_request"),
    /**
     * Codes do not always match the constant names: this one is "form", and NEW_TODO's is
     * "transaction_todo". Look types up by code, never by name.
     */
    FORM_FILLING("form"),
    LAUNCH_WEB_APP("launch_web_app"),
    TRANSACTION("transaction"),
    WORKFLOW_STEP("workflow_step"),
    INTEGRATION("integration"),
    NEW_TODO("transaction_todo");

    /**
     * Looks up an [ActionType] by its code.
     */
    companion object ActionTypeLookup {

        /**
         * Finds the ActionType whose code equals [value].
         *
         * @throws NoSuchElementException if no type has that code
         */
        @JvmStatic
        fun fromCode(value: String): ActionType {
            // The match is exact and case-sensitive; values() builds a new array on each call.
            return ActionType.values().first { it.code == value }
        }

        /** The action a workflow step of [stepType] creates; steps of other kinds are transactions. */
        @JvmStatic
        fun fromStepType(stepType: Int): ActionType = when (stepType) {
            20 -> FORM_FILLING
            30 -> FILE_REQUEST
            31 -> MEET_REQUEST
            40 -> APPROVAL
            41 -> ACKNOWLEDGE
            50 -> SIGNATURE
            60 -> TODO
            72 -> LAUNCH_WEB_APP
            73 -> INTEGRATION
            74 -> NEW_TODO
            else -> TRANSACTION
        }
    }
}

package df

/** Whether the assignees of an action act one after another or all at once. */
enum class AssigneeOrder {
    SEQUENTIAL,
    PARALLEL
}

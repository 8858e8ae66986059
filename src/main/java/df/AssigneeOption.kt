package df

/** How many of the assignees must complete an action: any one, a majority, or all of them. */
enum class AssigneeOption {
    ANYONE,
    MAJORITY,
    ALL
}

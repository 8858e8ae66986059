package esign

/** A step screen of the new-envelope flow that names itself in the activity's toolbar. */
interface TitledFragment {
    fun getToolbarTitle(): String
}

package actions

import icon.IconType

/** The pictures an action's details header loads for its action. */
object ActionIconHolder {
    @JvmField
    val ACTION_ICON = IconType.ACTION_ICON
}

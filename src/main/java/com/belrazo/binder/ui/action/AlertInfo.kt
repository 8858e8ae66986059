package com.belrazo.binder.ui.action

/** Something an action screen alerts the user about: an error code and its message. */
interface AlertInfo {
    val errorCode: Int
    val message: String?
}

package com.belrazo.binder.ui.action

/** How far loading the action being edited has got. */
enum class LoadState {
    INIT,
    SUCCESS,
    FAILURE
}

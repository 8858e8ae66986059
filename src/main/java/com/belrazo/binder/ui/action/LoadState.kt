package com.belrazo.binder.ui.action

/** Progress of loading what a pending action is built from. */
enum class LoadState { INIT, SUCCESS, FAILURE }

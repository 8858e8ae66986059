package com.belrazo.binder.ui.action

/** Progress of loading what a pending action is built from. */
enum class AvailabilityViewModel { INIT, SUCCESS, FAILURE }

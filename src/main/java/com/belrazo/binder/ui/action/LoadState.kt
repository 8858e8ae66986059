package com.belrazo.binder.ui.action

/** How far loading the action being edited has got: the editor screen's own states. */
typealias LoadState = AvailabilityViewModel

package com.belrazo.binder.ui.action

/** The action editors' name for the commit status the screens observe. */
typealias CommitState = CommitStatus

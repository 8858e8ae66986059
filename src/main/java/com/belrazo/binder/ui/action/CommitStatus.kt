package com.belrazo.binder.ui.action

/** The commit state under the names the preview, step and file-request screens give it. */
typealias CommitStatus = CommitState

typealias ActionStatus = CommitState

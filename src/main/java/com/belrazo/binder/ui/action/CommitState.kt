package com.belrazo.binder.ui.action

enum class CommitState { COMMITTING, COMMITTED, FAILED }

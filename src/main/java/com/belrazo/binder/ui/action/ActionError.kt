package com.belrazo.binder.ui.action

/**
 * An error that ended an action commit: the server's error code and its message. The commit error
 * dialog picks its title and text from these.
 */
interface ActionError : AlertInfo

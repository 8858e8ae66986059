/*
 * Carries an error code and message through the CodedException base.
 */
package com.belrazo.binder.ui.action

class MessageException(errorCode: Int, message: String) : CodedException(errorCode, message)

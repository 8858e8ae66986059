package com.belrazo.binder.ui.action

/** The action editors' view model under the name the form editor and the e-sign screens use. */
typealias TransactionViewModel = BaseActionViewModel

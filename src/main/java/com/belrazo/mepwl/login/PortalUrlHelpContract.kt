package com.belrazo.mepwl.login

/** The "find my portal" screens. */
interface PortalUrlHelpContract {
    /** The host told that the portals of an email or phone were sent to it. */
    interface IView {
        fun onPortalUrlRequested(domain: String?, emailOrPhone: String, isPhone: Boolean)
    }
}

package app.businesscard

import android.app.Activity
import app.mvp.BaseView
import app.model.BinderUpdate
import app.model.Group2

interface BusinessCardView : BaseView {
    /**
     * Nullable; the fragment skips the action whenever no host is attached.
     */
    fun getHostActivity(): Activity?
    fun showMember(member: BinderUpdate, photoToken: String)

    fun showInvalidCard()

    fun openBinder(binderId: String)

    /**
     * The fragment launches the scheme with these values as given, then finishes the host.
     */
    fun openMoxoScheme(domain: String, email: String?, externalID: String?, token: String?, isQrCode: Boolean)

    /**
     * Shows an error dialog for the given error code.
     * @param errorCode The error code; 200 shows the error dialog, any other value the message dialog.
     */
    fun showPermissionError(errorCode: Int)
    /**
     * Navigate to the onboarding page.
     * @param domain    Domain for signup
     * @param groupObject The group object
     * @param token     Token for processing cards
     */
    fun navigateToOnboarding(domain: String, groupObject: Group2, token: String?)
}

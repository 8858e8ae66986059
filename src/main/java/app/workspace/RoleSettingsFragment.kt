/*
 * Contacts list that loads ten entries per page and hides its progress view whatever the start
 * flag is.
 */
package app.workspace

import android.os.Bundle
import android.view.View
import app.contacts.ContactsFragment

class RoleSettingsFragment : ContactsFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageSize = 10
    }

    override fun hideProgress(start: Boolean) {
        progressView?.visibility = View.GONE
    }
}

package app.meet.ui

import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import zoom.ZoomAuth
import app.config.R

/**
 * The Zoom screens' shared view part: holds the user's Zoom token and the screen's action item.
 * The action stays off while there is no token (Zoom not linked); with one, the Zoom user's
 * recording settings are asked for (instant calls, which record nothing, skip that).
 */
class ZoomViewDelegate @JvmOverloads constructor(
    private val fragment: Fragment,
    private val viewModel: ZoomViewModel,
    private val clientToken: ZoomAuth.ZoomClientToken?,
    private val instantCall: Boolean = false
) {
    val token: ZoomAuth.ZoomClientToken?
        get() = clientToken

    fun getClientToken(): ZoomAuth.ZoomClientToken? = clientToken

    fun setupViews(view: View, menuItem: MenuItem?) {
        bindView(view, menuItem)
        if (clientToken != null && !instantCall && fragment.isAdded) {
            viewModel.loadUserInfo(clientToken)
        }
    }

    fun bindView(view: View, menuItem: MenuItem?) {
        val linked = clientToken != null
        menuItem?.isEnabled = linked
        menuItem?.actionView?.findViewById<Button>(R.id.btn_go)?.isEnabled = linked
    }
}

/*
 * Shows a DocuSign account screen that switches between a connect layout and a disconnect layout
 * depending on whether DocuSignClient reports a linked account. Connecting fetches an OAuth state
 * in lifecycleScope and launches OAuthActivity through the registered launcher. A DocuSign result
 * then links the account behind a progress dialog, and success is posted as COMPLETED to the view
 * model's clearUserTagResult, which this fragment's own observer turns into a UI refresh.
 * Disconnecting goes through a confirmation dialog to viewModel.disconnect, whose disconnectResult
 * drives the progress indicator and layouts.
 */
package app.docusign

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthLauncher
import com.belrazo.binder.ui.common.ProgressDialogHelper
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import app.data.Resource
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import we.Credentials

public class DSAccountFragment : BaseFragment() {
    private lateinit var disconnectBtn: Button
    private lateinit var accountView: TextView
    private lateinit var viewModel: DSTemplateListViewModel
    private lateinit var disconnectLayout: ConstraintLayout
    private lateinit var connectLayout: ConstraintLayout
    private lateinit var connectButton: Button

    /**
     * Registered in a property initializer, so it exists from construction, before the fragment is
     * started. A null result is ignored, a non-DocuSign provider shows the unavailable dialog, and
     * a failure is only logged.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = OAuthLauncher.register(this, {
        Log.d(TAG, "auth success: $it")
        if (it != null) {
            if (it.provider == AuthProvider.DOCUSIGN) {
                startDocusignAuth(it)
            } else {
                AndroidUtils.showUnavailableDialog(requireContext())
            }
        }
    }, { errorCode, message ->
        Log.e(
            TAG,
            "auth failed: errorCode=" + errorCode + ", message=" + message
        )
    })

    /**
     * Visibility always follows isLinked. The account name is written only when credentials exist;
     * with null credentials the TextView keeps whatever text it already had.
     */
    private fun updateUi() {
        Log.d(TAG, "refreshUI: ")
        val linked = DocuSignClient.instance.isLinked()
        if (linked) {
            disconnectLayout.setVisibility(View.VISIBLE)
            connectLayout.setVisibility(View.GONE)
        } else {
            disconnectLayout.setVisibility(View.GONE)
            connectLayout.setVisibility(View.VISIBLE)
        }
        val credentials: Credentials? = viewModel.userCredentials
        if (credentials != null) {
            accountView.setText(credentials.accountName)
        }
    }

    private fun showDisconnectDialog() {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle(StringRes.ds_disconnect_title)
            .setMessage(StringRes.ds_disconnect_message)
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.disconnect,
                DialogInterface.OnClickListener { obj, which -> onDisconnectConfirmed(obj, which) })
            .show()
    }

    private fun startDocusignAuth(authResult: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressDialogHelper.show(requireContext())
        // On success this does not refresh the UI directly. It posts COMPLETED to
        // clearUserTagResult, and the observer wired in onViewCreated calls updateUi. On failure
        // both error arguments are dropped and the user only sees the unavailable dialog.
        DocuSignClient.instance.linkAccount(lifecycleScope, authResult, {
            ProgressDialogHelper.dismiss()
            viewModel.clearUserTagResult.setValue(Resource(Resource.Status.COMPLETED))
        }, { _, _ ->
            ProgressDialogHelper.dismiss()
            AndroidUtils.showUnavailableDialog(requireContext())
        })
    }

    private fun onLogoutStateChanged(resource: Resource<*>) {
        Log.d(TAG, "onViewCreated: log out -> ${resource.data}")
        // Statuses other than COMPLETED and REQUESTING hide the progress and refresh the layouts.
        when (resource.status) {
            // COMPLETED swaps the layouts directly without asking DocuSignClient or touching the
            // account name, so the old name stays in the hidden disconnect layout.
            Resource.Status.COMPLETED -> {
                hideProgress()
                disconnectLayout.visibility = View.GONE
                connectLayout.visibility = View.VISIBLE
            }
            Resource.Status.REQUESTING -> {
                showProgress()
            }
            else -> {
                hideProgress()
                updateUi()
            }
        }
    }

    private fun onConnectionStateChanged(it: Resource<*>) {
        if (it.status == Resource.Status.COMPLETED) {
            updateUi()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the same view model instance and its LiveData are shared with
        // other components of that activity.
        viewModel = ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)
        // These observers are attached before the lateinit views are assigned. This works because
        // LiveData delivers only once viewLifecycleOwner reaches STARTED, which happens after
        // onViewCreated returns.
        viewModel.disconnectResult.observe(viewLifecycleOwner, { onLogoutStateChanged(it) })
        viewModel.clearUserTagResult
            .observe(viewLifecycleOwner, { onConnectionStateChanged(it) })
        disconnectLayout = view.findViewById(IdRes.ds_account_disconnect_layout)
        connectLayout = view.findViewById(IdRes.ds_account_connect_layout)
        connectButton = view.findViewById(IdRes.ds_connect_button)
        connectButton.setOnClickListener(View.OnClickListener { onConnectClicked(it) })
        disconnectBtn = view.findViewById(IdRes.btn_disconnect)
        disconnectBtn.setOnClickListener(View.OnClickListener { onDisconnectClicked(it) })
        accountView = view.findViewById(IdRes.tv_account)
        // Sets the initial layout state before any LiveData value arrives.
        updateUi()
    }

    /**
     * The dialog and the button index are ignored; confirming always triggers a disconnect.
     */
    private fun onDisconnectConfirmed(obj: DialogInterface?, which: Int) {
        viewModel.disconnect()
    }

    private fun onConnectClicked(view: View) {
        // Runs in the fragment's lifecycleScope, so a pending fetchOAuthState is cancelled if the
        // fragment is destroyed before the launcher starts. The fetched state and DocuSignClient's
        // auth id are both passed to OAuthActivity.
        lifecycleScope.launch {
            val state = DocuSignClient.instance.fetchOAuthState()
            Log.d(TAG, "onViewCreated: connecting...")
            val activity: FragmentActivity = requireActivity()
            val intent: Intent = OAuthActivity.createIntent(
                activity,
                AuthProvider.DOCUSIGN,
                state,
                DocuSignClient.instance.getAuthId()
            )
            authLauncher.launch(intent)
        }
    }

    private fun onDisconnectClicked(view: View) {
        showDisconnectDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing false leaves attaching the view to the fragment framework.
        return inflater.inflate(LayoutRes.fragment_ds_account, container, false)
    }

    companion object {
        private const val TAG = "DocuSignAccountFragment"
    }
}

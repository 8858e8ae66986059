/*
 * Lets the user edit a list of role names before creating a blank workspace through a
 * WorkspaceViewModel shared with the activity. Each role is an inflated row in roleContainer.
 * syncRoles copies the non-blank trimmed names into viewModel.roleNames, keyed by row view id,
 * both before creation and when the view is destroyed. onViewCreated rebuilds the rows from that
 * map. Text and layout changes decide whether the toolbar's create button is enabled, and
 * workspaceState switches that button between spinner and label until creation completes.
 */
package app.workspace

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import org.greenrobot.eventbus.EventBus
import app.config.R
import app.data.Resource
import app.data.Resource.Status
import dialog.AlertDialogBuilder
import event.BusEvent
import app.model.UserBinder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.domain.OpenChat

internal class AddRolesFragment : BaseFragment() {
    private lateinit var viewModel: WorkspaceViewModel
    private lateinit var roleContainer: LinearLayout
    private var progressView: View? = null
    private var contentView: View? = null
    private var createItem: MenuItem? = null
    /**
     * Maps the request state onto the create button. REQUESTING shows the spinner in place of the
     * label. COMPLETED posts a bus event, opens the returned binder and finishes the host
     * activity. Any other status restores the label and shows a message dialog.
     */
    private fun onStateChanged(resource: Resource<UserBinder>) {
        when (resource.status) {
            Status.REQUESTING -> {
                contentView?.visibility = View.GONE
                progressView?.visibility = View.VISIBLE
            }
            Status.COMPLETED -> {
                EventBus.getDefault().post(BusEvent(this, 235))
                OpenChat(requireContext(), null).openBinder(resource.data)
                requireActivity().finish()
            }
            else -> {
                contentView?.visibility = View.VISIBLE
                progressView?.visibility = View.GONE
                AndroidUtils.showMessageDialog(requireContext(), null)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_add_roles, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the activity, so roleNames and workspaceState are shared and
        // outlive this fragment's view when it is destroyed and recreated.
        viewModel = ViewModelProvider(requireActivity())[WorkspaceViewModel::class.java]
        viewModel.workspaceState.observe(viewLifecycleOwner) { resource: Resource<UserBinder> ->
            onStateChanged(resource)
        }
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.add_roles_title)
        toolbar.setNavigationOnClickListener { v: View -> onNavigateBack(v) }
        toolbar.inflateMenu(R.menu.menu_add_roles)
        createItem = toolbar.menu.findItem(R.id.menu_create)
        // The menu item's action view is a MenuButton. Its progress_bar and tv_label children are
        // toggled by onStateChanged, and the label is shown first.
        val createButton = MenuButton(requireContext())
        progressView = createButton.findViewById(R.id.progress_bar)
        contentView = createButton.findViewById(R.id.tv_label)
        progressView?.visibility = View.GONE
        contentView?.visibility = View.VISIBLE
        createButton.text = getString(R.string.Create)
        createButton.setOnClickListener { v: View -> onCreateClicked(v) }
        createItem!!.actionView = createButton
        roleContainer = view.findViewById(R.id.role_container)
        // This listener fires after rows are added or removed, so removing the only named row
        // disables Create even though no text changed.
        roleContainer.addOnLayoutChangeListener {
            _, _, _, _, _, _, _, _, _ -> onRolesChanged()
        }
        view.findViewById<Button>(R.id.btn_add_role)
            .setOnClickListener { view1: View -> this.onAddRoleClicked(view1) }
        // roleNames is keyed by row view id. An empty map is seeded with one default role under id
        // 0, so the screen never opens without a row. Restored rows reuse their saved ids, so a
        // later syncRoles writes the same keys.
        val savedRoles = viewModel.roleNames
        if (savedRoles.size() == 0) {
            savedRoles.put(0, getString(R.string.default_role))
        }
        for (i in 0 until savedRoles.size()) {
            val viewId = savedRoles.keyAt(i)
            val roleName = savedRoles.valueAt(i)
            addRoleView(viewId, roleName, false)
        }
    }

    private fun onNavigateBack(v: View) {
        (requireActivity() as MXStackActivity).navigateBack()
    }

    private fun onCreateClicked(view: View) {
        createWorkspace()
    }

    private fun onRolesChanged() {
        updateCreateButton()
    }

    /**
     * Saving before the view goes away lets onViewCreated restore the rows with their ids and
     * text.
     */
    override fun onDestroyView() {
        syncRoles()
        super.onDestroyView()
    }

    /**
     * Only one blank row may exist at a time. If any row's trimmed text is empty, focus moves to
     * that row instead of adding another.
     */
    private fun onAddRoleClicked(view: View) {
        val emptyField = findEmptyRoleField()
        if (emptyField != null) {
            emptyField.requestFocus()
            return
        }
        addRoleView(-1, "", true)
    }

    private fun createWorkspace() {
        Log.d("AddRolesFragment", "performNewWorkspace: ")
        // Syncing first means createBlankWorkspace sees the rows as they are now, not as they were
        // at the last sync.
        syncRoles()
        viewModel.createBlankWorkspace()
    }

    private fun showAtLeastOneAlert() {
        Log.d("AddRolesFragment", "showAtLeastOneAlert: ")
        val builder = AlertDialogBuilder(requireContext())
        val message = getString(R.string.at_least_one_role)
        builder.setMessage(message)
            .setPositiveButton(R.string.OK) { dialog: DialogInterface, which: Int ->
                onAlertConfirmed(dialog, which)
            }
        builder.show()
    }

    private fun onAlertConfirmed(dialog: DialogInterface, which: Int) {}
    /**
     * Rebuilds roleNames from scratch in container order and skips rows whose trimmed text is
     * empty. As a result, blank rows are neither saved nor restored.
     */
    private fun syncRoles() {
        Log.d("AddRolesFragment", "syncRoles: ")
        viewModel.roleNames.clear()
        for (roleView in roleContainer.children) {
            val roleNameView = roleView.findViewById<TextInputEditText>(R.id.et_role_name)
            val text = roleNameView.text?.trim()
            if (!TextUtils.isEmpty(text)) {
                viewModel.roleNames.put(roleView.id, text.toString())
            }
        }
    }

    /**
     * Enables the create action view as soon as one row has non-blank text. The null-safe access
     * covers the time before onViewCreated sets createItem.
     */
    private fun updateCreateButton() {
        var hasRole = false
        for (roleView in roleContainer.children) {
            val roleNameView = roleView.findViewById<TextInputEditText>(R.id.et_role_name)
            val text = roleNameView.text?.trim()
            if (!TextUtils.isEmpty(text)) {
                hasRole = true
                break
            }
        }
        createItem?.actionView?.isEnabled = hasRole
    }

    /**
     * A viewId of -1 marks a new row, which gets a generated id; any other value is reused, so
     * restoring {0: default role} yields a row with id 0. setText runs only for non-empty names.
     * It triggers the watcher before the row is attached, and the layout listener then refreshes
     * the button once the row is added.
     */
    private fun addRoleView(viewId: Int, roleName: String?, focus: Boolean) {
        val inflater = LayoutInflater.from(requireContext())
        val roleView = inflater.inflate(R.layout.item_role, roleContainer, false)
        roleView.id = if (viewId == -1) View.generateViewId() else viewId
        val roleNameLayout = roleView.findViewById<TextInputLayout>(R.id.til_role_name)
        roleNameLayout.isHintEnabled = false
        val removeButton = roleView.findViewById<Button>(R.id.btn_remove_role)
        removeButton.setOnClickListener { v: View -> onRemoveRoleClicked(v) }
        val roleNameView = roleView.findViewById<TextInputEditText>(R.id.et_role_name)
        roleNameView.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onRolesChanged()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        if (focus) {
            roleNameView.requestFocus()
        }
        if (!TextUtils.isEmpty(roleName)) {
            roleNameView.setText(roleName)
        }
        roleContainer.addView(roleView)
    }

    /**
     * Returns the first row field whose trimmed text is empty, or null when every row has text.
     */
    private fun findEmptyRoleField(): EditText? {
        for (roleView in roleContainer.children) {
            val roleNameView = roleView.findViewById<TextInputEditText>(R.id.et_role_name)
            val text = roleNameView.text?.trim()
            if (TextUtils.isEmpty(text)) {
                return roleNameView
            }
        }
        return null
    }

    private fun onRemoveRoleClicked(view: View) { // Don't remove if it is the last one
        if (roleContainer.childCount > 1) {
            // The button's parent is taken as the row, so the remove button must be a direct child
            // of the item_role root.
            val roleView = view.parent as ViewGroup
            roleContainer.removeView(roleView)
        } else { // Show alert hint
            showAtLeastOneAlert()
        }
    }

    companion object {
        val FRAGMENT_TAG = "fragment_add_roles"
        fun newInstance(): Fragment {
            return AddRolesFragment()
        }
    }
}

/*
 * Shows a list of client groups and lets the user choose which teams are assigned to the user
 * passed in the arguments, then saves that choice through GroupAssignmentViewModel. onViewCreated
 * sets up the recycler, adapter, selection observer, toolbar and save menu, registers observers
 * for loadStatus and updateStatus, and only then starts the load. When loading completes, the
 * adapter is filled and the assigned teams are pre-selected. After each selection change, Save is
 * enabled or disabled by comparing the adapter's team ids with assignedTeamIds. Saving shows a
 * loading state, closes the activity on success, and offers a retry on failure.
 */
package app.clientgroup

import adapter.ClientGroupAdapter
import adapter.ClientGroupTouchListener
import adapter.SelectionHelpers
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import base.BaseFragment
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import app.data.Resource
import selection.SelectionTracker
import app.model.User
import parcel.ParcelUtils

class ClientGroupsFragment : BaseFragment() {

    /**
     * Scoped to this fragment in onViewCreated; its clientGroups, clientGroupNames and
     * assignedTeamIds feed both the adapter and the Save check.
     */
    private lateinit var viewModel: GroupAssignmentViewModel
    private lateinit var clientGroupsRecyclerView: RecyclerView
    private lateinit var clientGroupAdapter: ClientGroupAdapter
    /**
     * Added to the recycler in onViewCreated and removed again in onDestroy.
     */
    private lateinit var clientGroupTouchListener: ClientGroupTouchListener
    private lateinit var saveMenu: MenuItem

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_client_groups, container, false)
    }

    private fun setSaveEnabled(enabled: Boolean) {
        // This does nothing when the action view is not a MenuButton, for example when context was
        // null in onCreateMenu, or before the menu is created (onCreateMenu then sets its state).
        if (::saveMenu.isInitialized) saveMenu.actionView?.let { (it as? MenuButton)?.isEnabled = enabled }
    }

    /**
     * Returns null when there are no arguments or no "UserObjectVO" key; otherwise the stored
     * Parcelable is unwrapped to a UserObjectVO and converted with toUserObject.
     */
    private fun getUserObject(): User? {
        val args = arguments
        if (args != null && args.containsKey("UserObjectVO")) {
            // The user object is passed as a wrapped Parcelable and has to be unwrapped
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later use the typed getParcelable overload; older releases fall back
                // to the deprecated untyped one.
                args.getParcelable("UserObjectVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>("UserObjectVO") as? Parcelable
            }
            return ParcelUtils.unwrap<UserObjectVO>(parcelable).toUserObject()
        }
        return null
    }

    override fun onDestroy() {
        // Detaches the listener that onViewCreated attached before the base class runs its own
        // teardown.
        clientGroupsRecyclerView.removeOnItemTouchListener(clientGroupTouchListener)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[GroupAssignmentViewModel::class.java]

        clientGroupsRecyclerView = view.findViewById(R.id.recycler_client_groups)
        clientGroupsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        clientGroupTouchListener = ClientGroupTouchListener(requireContext(), clientGroupsRecyclerView)
        clientGroupsRecyclerView.addOnItemTouchListener(clientGroupTouchListener)

        clientGroupAdapter = ClientGroupAdapter(requireContext())
        clientGroupsRecyclerView.adapter = clientGroupAdapter
        clientGroupAdapter.selectionHelper = SelectionHelpers.create(clientGroupsRecyclerView)
        clientGroupAdapter.selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onItemStateChanged(key: String, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                // Save is enabled only when the selection differs from the assigned teams
                val addedItem = clientGroupAdapter.getClientGroups().map { it.teamId }.subtract(
                    viewModel.assignedTeamIds.toSet()
                )
                val removedItem = viewModel.assignedTeamIds.subtract(
                    clientGroupAdapter.getClientGroups().map { it.teamId }.toSet()
                )
                // For example, adapter team ids {a, b} against assigned {b, c} give added {a} and
                // removed {c}, so Save is enabled; equal sets give two empty differences and
                // disable it.
                setSaveEnabled(addedItem.isNotEmpty() || removedItem.isNotEmpty())
            }
        })

        val toolbar = view.findViewById<MaterialToolbar>(R.id.client_groups_toolbar)
        (requireActivity() as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // Up navigation closes the whole activity rather than popping this fragment.
        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }

        // Registered with viewLifecycleOwner, so the provider is removed when this view is
        // destroyed and is added again with the next view.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.client_group_save, menu)
                // saveMenu is lateinit and is only assigned here; setSaveEnabled skips it until then.
                saveMenu = menu.findItem(R.id.menu_item_save)
                context?.let {
                    saveMenu.actionView = MenuButton(it).also { button ->
                        button.text = getString(R.string.Save)
                        button.setOnClickListener {
                            saveSelectedGroups()
                        }
                    }
                    // The button starts disabled; only the selection observer can enable it later.
                    setSaveEnabled(false)
                }
            }

            // Reports the save item as handled; the save itself runs from the action view's click
            // listener.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean = menuItem.itemId == R.id.menu_item_save
        }, viewLifecycleOwner)

        viewModel.loadStatus.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.REQUESTING -> super.showLoading()
                Resource.Status.COMPLETED -> {
                    // The adapter receives groups, names and assigned ids first, then the rows are
                    // redrawn, and only after that are the assigned ids selected in the tracker,
                    // so the initial selection mirrors the current assignment.
                    clientGroupAdapter.setClientGroups(viewModel.clientGroups)
                    clientGroupAdapter.setClientGroupNames(viewModel.clientGroupNames)
                    clientGroupAdapter.setAssignedTeamIds(viewModel.assignedTeamIds)
                    clientGroupAdapter.notifyItemRangeChanged(0, viewModel.clientGroups.size)
                    viewModel.assignedTeamIds.forEach { t ->
                        clientGroupAdapter.selectionTracker.select(t)
                    }
                    super.hideLoading()
                }

                Resource.Status.FAILED -> {
                    super.hideLoading()
                    // A failed load only shows a dialog; nothing here retries the load.
                    AndroidUtils.showMessageDialog(requireContext(), null)
                }
                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle ${it.status}")
                }
            }
        }
        viewModel.updateStatus.observe(viewLifecycleOwner) {
            when (it.status) {
                Resource.Status.REQUESTING -> super.showLoading()
                Resource.Status.COMPLETED -> {
                    super.hideLoading()
                    // A successful update ends the screen by closing the activity.
                    requireActivity().finish()
                }

                Resource.Status.FAILED -> {
                    super.hideLoading()
                    // The dialog's positive action calls saveSelectedGroups again, retrying with
                    // the adapter's current groups.
                    AndroidUtils.showConfirmDialog(
                        requireContext(),
                        true,
                        { _, _ -> saveSelectedGroups() },
                        null
                    )
                }
                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle ${it.status}")
                }
            }
        }
        // The user from the arguments is set on the view model before the load starts, and both
        // observers are already registered, so the load's status changes reach them.
        viewModel.currentUser = getUserObject()
        viewModel.loadClientGroups()
    }

    private fun saveSelectedGroups() {
        // Sends the adapter's current group list, as a MutableList, to the view model; progress
        // and the result come back through updateStatus.
        viewModel.updateClientGroupsToUser(clientGroupAdapter.getClientGroups() as MutableList)
    }
}

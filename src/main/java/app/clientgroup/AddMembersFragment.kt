/*
 * Builds the screen for adding members to a group: the base class's member list gets an extra
 * invite-button row on top, the invite button opens a contact picker through an activity result
 * launcher, and picked users are merged into memberAdapter. The toolbar Save button is enabled
 * only when hasMemberChanges finds the adapter's user ids differ from viewModel's current members.
 * Pressing Save calls viewModel.saveMembers, and the saveStatus observer swaps Save for a progress
 * item, then pops the back stack on success or shows a message dialog on failure. saveMenu and
 * progressMenu are lateinit and assigned only in onCreateMenu, so code touching them needs the
 * menu to exist first.
 */
package app.clientgroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.model.User
import app.contacts.ContactItem
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.util.Log
import app.data.Resource
import contract.ContactPickContract
import dialog.AlertDialogBuilder

class AddMembersFragment : BaseMemberFragment() {

    companion object Factory {
        fun createInstance(): AddMembersFragment {
            val bundle = Bundle()
            val fragment = AddMembersFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var saveMenu: MenuItem
    private lateinit var progressMenu: MenuItem

    /**
     * Registered as a property initializer so it exists before the fragment starts, as the result
     * API requires. The result code -1 is RESULT_OK. The picked ContactItem list under "contacts"
     * is unwrapped to users and appended. A missing extra or cancelled pick leaves the list
     * unchanged.
     */
    private val resultLauncher = registerForActivityResult(ContactPickContract()) { res: ActivityResult ->
        if (res.resultCode == -1 && res.data != null) {
            val data = res.data
            val contacts =
                data!!.getParcelableArrayListExtra<ContactItem<User>>("contacts")
            contacts?.let { memberAdapter.addMembers(it.map { it.user }) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Index 0 puts the single invite row before the member rows.
        adapter.addAdapter(0, InviteButtonAdapter())
        // Resetting to IDLE before observing means a COMPLETED value left from an earlier save is
        // not delivered to the new observer, which would otherwise pop the back stack at once.
        viewModel.saveStatus().value = Resource(Resource.Status.IDLE)
        viewModel.saveStatus().observe(viewLifecycleOwner) { res -> addMembersStatusObserve(res) }
    }

    /**
     * REQUESTING hides Save and shows the progress item, and COMPLETED and FAILED restore them.
     * Any other status, including the IDLE set in onViewCreated, is only logged.
     */
    private fun addMembersStatusObserve(res: Resource<*>) {
        when (res.getStatus()) {
            Resource.Status.REQUESTING -> {
                showProgress()
                progressMenu.setVisible(true)
                saveMenu.setVisible(false)
            }
            Resource.Status.COMPLETED -> {
                hideProgress()
                progressMenu.setVisible(false)
                saveMenu.setVisible(true)
                parentFragmentManager.popBackStack()
            }
            Resource.Status.FAILED -> {
                hideProgress()
                progressMenu.setVisible(false)
                saveMenu.setVisible(true)
                val context = requireContext()
                AndroidUtils.showMessageDialog(context, null)
            }
            else ->
                Log.d("LOG_TAG", "addMembersStatusObserve: handle ${res.getStatus()}")
        }
    }

    /**
     * Fixed answers: the list is shown, while search and the member count are not.
     */
    fun isMemberListEnabled(): Boolean {
        return true
    }

    fun isSearchEnabled(): Boolean {
        return false
    }

    fun isMemberCountVisible(): Boolean {
        return false
    }

    // {{ actionbar
    override fun setupToolbar(view: View) {
        super.setupToolbar(view)
        (requireActivity() as? AppCompatActivity)?.let { activity ->
            activity.supportActionBar?.let { actionBar ->
                activity.setTitle(activity.resources.getString(R.string.Add_Members))
                actionBar.setDisplayHomeAsUpEnabled(true)
                // The up button shows a close icon and is announced with the Close string.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_24)
                actionBar.setHomeActionContentDescription(R.string.Close)
            }
        }
    }

    // }}

    // {{ menu
    override fun setupMenuProvider() {
        // Tying the provider to viewLifecycleOwner at RESUMED adds the menu only while the view is
        // resumed and removes it when the view is destroyed.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clearing first drops items from earlier inflations or other providers, leaving
                // only the group_create items.
                menu.clear()
                menuInflater.inflate(R.menu.group_create, menu)
                saveMenu = menu.findItem(R.id.menu_item_save)
                // Save is an action view button, so its clicks reach onSaveClicked directly, while
                // onMenuItemSelected returns false for every item. It starts disabled when nothing
                // has changed.
                saveMenu.setActionView(MenuButton(requireActivity()).apply {
                    val str = getString(R.string.Save)
                    text = str
                    setOnClickListener { v ->
                        onSaveClicked(v)
                    }
                    isEnabled = hasMemberChanges()
                })

                progressMenu = menu.findItem(R.id.menu_item_progress)
            }

            private fun onSaveClicked(v: View) {
                viewModel.saveMembers(memberAdapter.getMembers())
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }

        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun removeMember(member: User, pos: Int) {
        super.removeMember(member, pos)

        // A removal recomputes whether Save should be enabled.
        setSaveEnabled(hasMemberChanges())
    }

    private fun setSaveEnabled(enabled: Boolean) {
        saveMenu.actionView?.isEnabled = enabled
    }

    // true when the selected member ids differ from the current ones
    private fun hasMemberChanges(): Boolean {
        val uid1: Set<String> = memberAdapter.getMembers().map { it.userId }.toSet()
        val uid2: Set<String> = viewModel.getCurrentMembers().map { it.userId }.toSet()
        // Compared as sets, so order and duplicates are ignored. With adapter ids {a, b, c} and
        // current {a, b}, uid1 - uid2 is {c}, giving true; with {b, a} against {a, b}, both
        // differences are empty, giving false.
        return (uid1 - uid2).isNotEmpty() || (uid2 - uid1).isNotEmpty()
    }

    // }}

    inner class InviteButtonAdapter : RecyclerView.Adapter<ButtonViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_add_member_button, parent, false
            )
            return ButtonViewHolder(view)
        }

        /**
         * Always exactly one row, the invite button.
         */
        override fun getItemCount() = 1

        override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
            holder.button.setOnClickListener { view ->
                onInviteClicked(view)
            }
        }

        private fun onInviteClicked(v: View) {
            // At 40 or more members the limit dialog shows instead of the picker; 39 members still
            // opens it.
            if (memberAdapter.getMembers().size >= 40) {
                showMaxMembersDialog()
                return
            }
            // Current members are wrapped and sent to the invite screen along with the numeric
            // type arguments, passed as given.
            val contacts = memberAdapter.getMembers().map {
                ContactItem.wrap(it)
            }

            val intent = InviteActivity.newIntentWithType(
                context, ArrayList<ContactItem<*>>(contacts), 29
            )
            val bundle = Bundle()
            bundle.putInt("contact_type", 2)
            intent.putExtras(bundle)
            resultLauncher.launch(intent)
        }
    }

    inner class ButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: MaterialButton = itemView.findViewById(R.id.button_add_member)
    }

    private fun showMaxMembersDialog() {
        // This 40 must match the limit checked in onInviteClicked. It fills both format arguments
        // of the message.
        val maxMembers = 40
        AlertDialogBuilder(requireContext())
            .setTitle(R.string.member_limit_title)
            .setMessage(getString(R.string.member_limit_message, maxMembers, maxMembers))
            .setNegativeButton(R.string.OK, null)
            .show()
    }
}

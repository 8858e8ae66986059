/*
 * Shows one member's avatar, short name and email, lets the user pick one of two access types and
 * any unassigned workflow roles, then asks the shared view model to add the member. The member is
 * read from the fragment arguments written by newInstance. The type choice lives in TypeAdapter
 * and the role choices in RoleAdapter, and onConfirmClick reads both. Two LiveData streams from
 * the view model drive the screen: unassigned roles refill the role list, and the add-member
 * status switches the toolbar button and spinner, closes the page or shows an error dialog.
 * onCreateView must run before any confirm click, because it creates both lateinit adapters.
 */
package members.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import app.config.AppPlurals
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.model.BinderMember
import app.model.WorkflowRole
import app.util.UserNameUtil
import base.BaseFragment
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import dialog.AlertDialogBuilder
import parcel.ParcelUtils

class ShareAccessFragment : BaseFragment() {

    companion object {
        /**
         * The user is kept in the arguments, so a page that the system makes again still has it.
         */
        fun newInstance(user: BinderMember): ShareAccessFragment {
            return ShareAccessFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(BinderMemberVO.NAME, ParcelUtils.wrap(BinderMemberVO.from(user)))
                }
            }
        }
    }

    /**
     * Scoped to the activity, so the same instance is shared with the activity, and the result of
     * addMember comes back through getAddMemberStatus.
     */
    private val viewModel: BinderMembersViewModel by activityViewModels()

    /**
     * Decoded once, on first access, from the argument that newInstance writes; requireArguments
     * throws if the fragment was created without arguments.
     */
    private val user: BinderMember? by lazy {
        ParcelUtils.unwrap<BinderMemberVO>(requireArguments().getParcelable<Parcelable>(BinderMemberVO.NAME))
            .toBinderMember()
    }
    /**
     * Created in onCreateView; onConfirmClick reads selectedIndex from here and the checked roles
     * from rolesAdapter.
     */
    private lateinit var typesAdapter: TypeAdapter
    private lateinit var rolesAdapter: RoleAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutRes.fragment_share_access, container, false)

        val toolbar = view.findViewById<MaterialToolbar>(IdRes.toolbar)
        toolbar.setNavigationOnClickListener { onBackClick(it) }

        val inviteAction = toolbar.menu.findItem(IdRes.menu_action)
        // The menu item must have an action layout that holds both btn_menu and
        // progressBar_action, or this throws.
        val actionView = inviteAction.actionView!!
        val actionButton = actionView.findViewById<View>(IdRes.btn_menu)
        val actionProgress = actionView.findViewById<View>(IdRes.progressBar_action)

        (actionButton as Button).setText(StringRes.confirm_action)
        actionButton.setOnClickListener { onConfirmClick(it) }

        val avatarView = view.findViewById<MXCoverView>(IdRes.cv_avatar)
        // The screen needs a decoded member; a null one throws here.
        val coverUser = user!!
        CoverViewHelper.loadItemCover(avatarView, coverUser, false)

        val userNameView = view.findViewById<TextView>(IdRes.tv_name)
        userNameView.text = UserNameUtil.getShortName(user)

        val userEmailView = view.findViewById<TextView>(IdRes.tv_subtitle)
        userEmailView.text = user?.email ?: ""

        val accessRolesEnabled = viewModel.isFeatureEnabled()
        // Gives null when userId is null or empty, else isStandardUser. For example, userId ""
        // gives null and leaves the type rows clickable, while a set userId with isStandardUser
        // true preselects row 1 and locks both rows.
        val isGuest = (user!!.userId.isNullOrEmpty()).let {
            if (it) null else user!!.isStandardUser
        }

        typesAdapter = TypeAdapter(accessRolesEnabled, isGuest)
        val typeListView = view.findViewById<RecyclerView>(IdRes.rv_types)
        typeListView.layoutManager = FixedLinearLayoutManager(requireContext())
        typeListView.adapter = typesAdapter

        rolesAdapter = RoleAdapter(requireContext())
        val rolesLabel = view.findViewById<View>(IdRes.cl_roles)
        val rolesList = view.findViewById<RecyclerView>(IdRes.rv_roles)
        rolesList.layoutManager = FixedLinearLayoutManager(requireContext())
        rolesList.adapter = rolesAdapter

        // Observing with viewLifecycleOwner detaches these observers when the view is destroyed,
        // so no callback touches views that are gone.
        viewModel.getUnassignedRoles().observe(viewLifecycleOwner) {
            onRolesChanged(rolesLabel, it)
        }

        viewModel.getAddMemberStatus().observe(viewLifecycleOwner) {
            onActionStateChanged(actionProgress, actionButton, it)
        }

        return view
    }

    private fun onConfirmClick(view: View) {
        val member = user ?: return
        // Row 0 of the type list is sent as isInternal = true, and row 1 as false.
        val isInternal = typesAdapter.selectedIndex == 0
        // Keeps only the checked roles, in the order they are listed.
        val selectedRoles = rolesAdapter.roles.mapNotNull {
            if (it.isSelected) it.role else null
        }
        viewModel.addMember(member, isInternal, selectedRoles, true)
    }

    private fun onBackClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun onRolesChanged(rolesView: View, list: List<RoleItemData>) {
        // An empty list hides the section and clears the adapter's previous roles.
        if (list.isEmpty()) {
            rolesView.visibility = View.GONE
            // updateRoles does not notify, so each branch refreshes the adapter itself.
            rolesAdapter.updateRoles(list)
            rolesAdapter.notifyDataSetChanged()
        } else {
            rolesView.visibility = View.VISIBLE
            rolesAdapter.updateRoles(list)
            rolesAdapter.notifyDataSetChanged()
        }
    }

    private fun onActionStateChanged(
        actionProgress: View,
        actionButton: View,
        integer: Int?
    ) {
        // Only status 100 shows the spinner and hides the button; null or any other value shows
        // the button.
        if (integer == null || integer != 100) {
            actionProgress.visibility = View.GONE
            (actionButton as Button).visibility = View.VISIBLE
        } else {
            actionProgress.visibility = View.VISIBLE
            (actionButton as Button).visibility = View.GONE
        }

        // Status 200 or 300 closes the page, and 311 opens a dialog whose OK also closes it; any
        // other value only switches the button and spinner.
        if ((integer != null && integer == 200) || (integer != null && integer == 300)) {
            requireActivity().onBackPressed()
        } else if (integer != null && integer == 311) {
            AlertDialogBuilder(requireContext()).setTitle(StringRes.dialog_title)
                .setMessage(StringRes.action_failed_message)
                .setPositiveButton(StringRes.ok) { di, which -> onErrorDismissed(di, which) }.show()
        }
    }

    private fun onErrorDismissed(di: DialogInterface, i: Int) {
        requireActivity().onBackPressed()
    }

    /**
     * Opened from the info icon that TypeAdapter shows on a dimmed row.
     */
    private fun showInfoDialog(view: View) {
        AlertDialogBuilder(requireContext()).setTitle(StringRes.dialog_title)
            .setMessage(StringRes.type_unavailable_message)
            .setPositiveButton(StringRes.ok, null).show()
    }

    private class TypeViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.item_user_type, parent, false)
    ) {
        val leftContent: View = itemView.findViewById(IdRes.cl_left_content)
        val radioSelect: RadioButton = itemView.findViewById(IdRes.rb_select)
        val titleView: TextView = itemView.findViewById(IdRes.tv_title)
        val subtitleView: TextView = itemView.findViewById(IdRes.tv_subtitle)
        val infoIcon: View = itemView.findViewById(IdRes.iv_info)
    }

    /**
     * Always has two rows. internalEnabled comes from the feature flag, and internalUser is the
     * three-state value worked out in onCreateView.
     */
    private inner class TypeAdapter(
        private val internalEnabled: Boolean,
        private val internalUser: Boolean?
    ) : RecyclerView.Adapter<TypeViewHolder>() {

        /**
         * true preselects row 1; false or null preselects row 0.
         */
        var selectedIndex: Int = if (internalUser == true) 1 else 0
            private set

        override fun onBindViewHolder(holder: TypeViewHolder, i: Int) {
            // Each bind sets the radio state from selectedIndex, so both rows must be rebound
            // after a change.
            holder.radioSelect.isChecked = selectedIndex == i
            if (i == 0) {
                holder.titleView.setText(StringRes.client_user_title)
                holder.subtitleView.setText(StringRes.client_user_subtitle)
            } else {
                holder.titleView.setText(StringRes.internal_user_title)
                holder.subtitleView.setText(StringRes.internal_user_subtitle)
            }

            // With a null internalUser, row 0 is always clickable and row 1 only when
            // internalEnabled is set; otherwise row 1 is dimmed to 0.5 and shows the info icon.
            // With a non-null value both rows are dimmed and not clickable, so selectedIndex keeps
            // its first value.
            if (internalUser == null) {
                holder.leftContent.alpha = if (internalUser == null) 1.0f else 0.5f
                if (i == 0 || internalEnabled) {
                    holder.leftContent.alpha = 1.0f
                    // The listener captures the bind position i, which is stable here because the
                    // list never changes size.
                    holder.leftContent.setOnClickListener { onTypeSelected(i, it) }
                    holder.infoIcon.visibility = View.GONE
                } else {
                    holder.leftContent.alpha = 0.5f
                    // Holders are recycled, so a holder once bound to a clickable row must have
                    // its listener cleared here.
                    holder.leftContent.setOnClickListener(null)
                    holder.infoIcon.visibility = View.VISIBLE
                    holder.infoIcon.setOnClickListener { showInfoDialog(it) }
                }
            } else {
                holder.leftContent.alpha = 0.5f
                holder.leftContent.setOnClickListener(null)
                holder.infoIcon.visibility = View.GONE
            }
        }

        private fun onTypeSelected(index: Int, view: View) {
            if (index != selectedIndex) {
                selectedIndex = index
                // Rebinds both rows so the old radio unchecks and the new one checks.
                notifyItemRangeChanged(0, 2)
            }
        }

        override fun getItemCount(): Int {
            return 2
        }

        override fun onCreateViewHolder(ViewGroup: ViewGroup, i: Int): TypeViewHolder {
            return TypeViewHolder(ViewGroup)
        }
    }

    /**
     * Wraps a role with its count and a mutable selection flag; equals and hashCode include
     * isSelected, so one object's hash changes when it is toggled.
     */
    private class SelectionRoleItemData(
        val role: WorkflowRole,
        val count: Int,
        var isSelected: Boolean
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SelectionRoleItemData) return false

            if (role != other.role) return false
            if (count != other.count) return false
            if (isSelected != other.isSelected) return false

            return true
        }

        override fun hashCode(): Int {
            var result = role.hashCode()
            result = 31 * result + count
            result = 31 * result + if (isSelected) 1 else 0
            return result
        }

        override fun toString(): String {
            return "SelectionRoleItemData(role=$role, count=$count, isSelected=$isSelected)"
        }
    }

    private inner class RoleAdapter(private val context: Context) :
        RecyclerView.Adapter<RoleViewHolder>() {

        /**
         * Read by onConfirmClick for the checked roles and by updateRoles to carry choices over.
         */
        val roles: MutableList<SelectionRoleItemData> = ArrayList()

        override fun onBindViewHolder(holder: RoleViewHolder, i: Int) {
            val item = roles[i]
            holder.checkBox.isChecked = item.isSelected
            holder.titleView.text = item.role.roleName
            holder.subtitleView.text =
                context.resources.getQuantityString(AppPlurals.role_item_count, item.count, item.count)
            // A click anywhere on the row toggles the selection; the listener holds this item and
            // position.
            holder.itemView.setOnClickListener { onRoleClicked(item, i, it) }
        }

        private fun onRoleClicked(item: SelectionRoleItemData, i: Int, view: View?) {
            item.isSelected = !item.isSelected
            // Rebinds the row so the checkbox reads the new isSelected.
            notifyItemChanged(i)
        }

        override fun getItemCount(): Int {
            return roles.size
        }

        override fun onCreateViewHolder(ViewGroup: ViewGroup, i: Int): RoleViewHolder {
            return RoleViewHolder(ViewGroup)
        }

        // Rebuilds the list, keeping the selection of roles that were already shown
        fun updateRoles(itemDatas: List<RoleItemData>) {
            val newRoles = itemDatas.map { data ->
                val role = data.role
                val count = data.count
                // Choices are matched by role.userId. For example, old [A checked, B] and new [A,
                // C] give A checked and C unchecked; with duplicate ids, the first old match wins.
                val existing = roles.firstOrNull { it.role.userId == data.role.userId }
                val selected = existing?.isSelected ?: false
                SelectionRoleItemData(role, count, selected)
            }
            // Cleared only after the map, because the map still reads the old entries.
            roles.clear()
            roles.addAll(newRoles)
        }
    }

    private class RoleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.item_selection_role, parent, false)
    ) {
        val checkBox: CheckBox = itemView.findViewById(IdRes.cb_role)
        val titleView: TextView = itemView.findViewById(IdRes.tv_title)
        val subtitleView: TextView = itemView.findViewById(IdRes.tv_subtitle)
    }
}

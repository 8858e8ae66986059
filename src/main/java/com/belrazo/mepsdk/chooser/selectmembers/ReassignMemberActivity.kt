/*
 * Lets the user pick a replacement assignee from a list of room members and workflow roles, and
 * returns the choice to the caller as an activity result. On creation it reads flags and a room
 * object from the intent extras, hands the room to ReassignMemberViewModel and observes its
 * LiveData. Each member list the view model emits is pruned and pushed into MemberAdapter, which
 * keeps a full list and a filtered list driven by the search menu item. Tapping a row records the
 * selection and either submits at once (when is_create_edit is set) or enables the Reassign menu
 * item, whose press builds the result intent. The search state, the selected user and the menu
 * items are activity fields that the adapter reads on every bind.
 */
package com.belrazo.mepsdk.chooser.selectmembers

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.MXNoDataView
import com.belrazo.util.Log
import androidx.appcompat.R as AppCompatR
import base.BaseActivity
import app.model.BinderMember
import app.model.Room
import app.model.User
import app.model.WorkflowRole
import app.config.ColorRes
import app.config.FeatureConfig
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.links.FeatureChecks
import app.meet.ResultCallback
import app.contacts.ContactItem
import app.util.BinderActionUtil
import app.util.SnackbarUtils
import app.util.UserNameUtil
import chooser.reassign.ReassignMemberViewModel
import org.parceler.Parcels
import java.util.Locale

/**
 * Screen state lives in plain fields. The lateinit views and the view model are assigned in
 * onCreate, and reassignMenu only in onCreateOptionsMenu.
 */
class ReassignMemberActivity : BaseActivity() {
    /**
     * Set only when the "BinderObjectVO" extra unwraps to a BinderObjectVO. It is used for member
     * display names and is passed to the view model during onCreate.
     */
    private var binderObject: Room? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MemberAdapter
    private lateinit var viewModel: ReassignMemberViewModel
    private lateinit var emptyView: MXNoDataView
    private lateinit var addRoleButton: MaterialButton
    /**
     * Created only when is_create_edit is false. Code that touches it must check isInitialized
     * first, as setReassignEnabled does.
     */
    private lateinit var reassignMenu: MenuItem

    private var searchMenuItem: MenuItem? = null
    /**
     * The row the user last tapped. Rows compare against it with equals to draw the tick and the
     * highlight, and submitResult does nothing while it is null.
     */
    private var selectedUser: User? = null
    /**
     * Rows with this user id are dropped from every list the view model emits, so the current
     * assignee cannot be picked again.
     */
    private var currentAssigneeUserId: String? = null

    /**
     * Toggled by expanding or collapsing the search item. Whenever the mode changes, searchQuery
     * is reset to empty.
     */
    private var isSearchActive: Boolean = false
    /**
     * Changes only when a query is submitted or the search mode changes. Typing alone does not
     * change it.
     */
    private var searchQuery: String = ""

    /**
     * Runs after scrolling stops. It sends the members currently on screen to the view model. The
     * positions stay -1 unless the layout manager is a LinearLayoutManager, so other layouts never
     * get past the 200 check.
     */
    private fun queryPresenceForVisibleItems() {
        val layoutManager = recyclerView.layoutManager
        var firstPos = -1
        var lastPos = -1
        if (layoutManager is LinearLayoutManager) {
            firstPos = layoutManager.findFirstVisibleItemPosition()
            lastPos = layoutManager.findLastVisibleItemPosition()
        }
        // Presence is only queried once the list is scrolled past the first 200 rows
        if (firstPos > 200) {
            val listMember = adapter.getVisibleMembers()
            if (firstPos < 0) {
                firstPos = 0
            }
            // findLastVisibleItemPosition is inclusive, so one is added for subList's exclusive
            // end. Example: first 205 and last 214 give subList(205, 215), which holds ten rows.
            val endPos = lastPos + 1
            // The bounds check keeps subList from throwing when the filtered list has shrunk below
            // the visible range. In that case the progress indicator is hidden instead.
            if (endPos > 0 && endPos <= listMember.size) {
                Log.d("ReassignMemberActivity", "queryPresence firstPos = {} lastPos = {}", firstPos, endPos)
                val subList = listMember.subList(firstPos, endPos)
                val members = ArrayList<BinderMember>()
                for (item in subList) {
                    // Workflow roles are skipped, because only BinderMember rows are handed to
                    // addMembers.
                    if (item is BinderMember) {
                        members.add(item)
                    }
                }
                viewModel.addMembers(ArrayList<BinderMember>(members))
            } else {
                hideProgress()
            }
        }
    }

    /**
     * The title is rebuilt as a coloured span each time, so the text colour follows the enabled
     * state. Calls made before the menu exists, or in create/edit mode, return early.
     */
    private fun setReassignEnabled(enabled: Boolean) {
        if (!::reassignMenu.isInitialized) return
        reassignMenu.setEnabled(enabled)
        val ss = SpannableString(getString(StringRes.Reassign))
        val colorRes = if (enabled) ColorRes.colorTextEnabled else ColorRes.colorTextDisabled
        val color = ContextCompat.getColor(this, colorRes)
        ss.setSpan(ForegroundColorSpan(color), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        reassignMenu.setTitle(ss)
    }

    /**
     * Builds the result intent from the selected user. The "contact" extra always goes in, and
     * "signer_id" is copied over only when the launching intent carried it. The launching intent
     * must have extras, because of the !! calls.
     */
    private fun submitResult() {
        val user = selectedUser ?: return
        val intent = Intent()
        intent.putExtra("contact", ContactItem.fromUser(user))
        if (getIntent().extras!!.containsKey("signer_id")) {
            intent.putExtra("signer_id", getIntent().extras!!.getString("signer_id"))
        }
        // A WorkflowRole selection yields is_board_member false and a null is_team_board_member.
        val member = user as? BinderMember
        intent.putExtra("is_board_member", member != null)
        intent.putExtra("is_team_board_member", member?.isTeamBoardMember)
        // For signature flows, a board member must pass checkCanReassign first. Success sets
        // RESULT_OK and closes the screen. An error shows a message dialog and leaves the screen
        // open.
        if (isFromSignature() && member != null) {
            BinderActionUtil.checkCanReassign(this, member, object : ResultCallback<Boolean> {
                override fun onSuccess(result: Boolean) {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    AndroidUtils.showMessageDialog(this@ReassignMemberActivity, null)
                }
            })
        } else {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Shows a text-input dialog for a role label. The label is passed to onResult only when the
     * trimmed text is not empty, and the keyboard is hidden on either button.
     */
    private fun showLabelDialog(existingLabel: String?, onResult: (String) -> Unit) {
        val layout = layoutInflater.inflate(LayoutRes.dialog_role_label, null)
        val editText = layout.findViewById<EditText>(IdRes.et_label)
        if (existingLabel != null) {
            editText.setText(existingLabel)
            // Selecting the prefilled text lets the first keystroke replace it.
            editText.selectAll()
        }
        val textInputLayout = layout.findViewById<TextInputLayout>(IdRes.til_label)
        textInputLayout.setHint(StringRes.Label)
        val dialog = MaterialAlertDialogBuilder(this).setTitle(StringRes.Add_Role).setMessage(StringRes.Add_Role_Message).setView(layout).setPositiveButton(StringRes.Add, DialogInterface.OnClickListener { dialogInterface, i10 ->
            val input = editText.text.toString().trim()
            if (!TextUtils.isEmpty(input)) {
                onResult(input)
            }
            ActivityNavigator.hideKeyboard(this, editText)
        }).setNegativeButton(StringRes.Cancel, DialogInterface.OnClickListener { dialogInterface, i10 -> ActivityNavigator.hideKeyboard(this, editText) }).show()
        // AlertDialog buttons exist only after show(), so the watcher and the initial button state
        // are set up after the builder chain.
        editText.addTextChangedListener(ButtonStateWatcher(dialog))
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // A prefilled label leaves Add enabled. An empty field starts with Add disabled.
        positiveButton.isEnabled = editText.text?.isNotEmpty() == true
    }

    /**
     * In search mode the count comes from the filtered list. Otherwise it is the adapter item
     * count, which would include an add-role row if one were allowed.
     */
    private fun updateEmptyState() {
        val visibleCount: Int = if (isSearchActive) adapter.getFilteredMembers().size else adapter.itemCount
        if (visibleCount == 0) {
            emptyView.setVisibility(View.VISIBLE)
            if (isSearchActive) {
                // The "no results" text appears only while searching. An empty room shows a blank
                // info line.
                emptyView.setInfo(getString(StringRes.No_Results))
            } else {
                emptyView.setInfo("")
            }
            // The add-role button appears only when role adding is allowed and roles are enabled.
            addRoleButton.setVisibility(if (!isAddRoleAllowed() || !isRoleEnabled()) View.GONE else View.VISIBLE)
            recyclerView.setVisibility(View.GONE)
        } else {
            emptyView.setVisibility(View.GONE)
            addRoleButton.setVisibility(View.GONE)
            recyclerView.setVisibility(View.VISIBLE)
        }
    }

    private fun showPermissionDeniedAlert() {
        MaterialAlertDialogBuilder(this).setMessage(StringRes.No_Permission).setNegativeButton(StringRes.OK, null).show()
    }

    /**
     * Wires the three view model streams to the list and to the feedback shown after a label is
     * created.
     */
    private fun observeViewModel() {
        viewModel.membersLiveData.observe(this) { list: List<User> ->
            val processedList = ArrayList<User>()
            var item: User?
            for (user in list) {
                item = user
                // Leave out the current assignee, disabled users and hidden board members
                if (item.userId != currentAssigneeUserId && !item.isDisabled && !(item is BinderMember && item.isHiddenMember)) {
                    processedList.add(item)
                }
            }
            // setMembers re-applies the current search filter, so new data arriving during a
            // search stays filtered.
            adapter.setMembers(processedList)
        }
        // A full refresh follows addMembers succeeding, so updated member data is redrawn.
        viewModel.addSuccessLiveData.observe(this) {
            adapter.notifyDataSetChanged()
        }
        viewModel.labelUpdateLiveData.observe(this) { ok: Boolean ->
            if (ok) {
                SnackbarUtils.showSnackbarRes(recyclerView, StringRes.Role_Added, -1)
                val menuItem = this.searchMenuItem
                // Collapsing the search item fires onMenuItemActionCollapse, which leaves search
                // mode and restores the full list.
                menuItem?.collapseActionView()
            } else {
                val menuItem2 = this.searchMenuItem
                menuItem2?.collapseActionView()
                AndroidUtils.showMessageDialog(this, null)
            }
        }
    }

    /**
     * The view model flags are set before initialize is called, and the observers are registered
     * before it too. The room passed in comes from the intent extra.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        super.setContentView(LayoutRes.activity_reassign_member)
        viewModel = ViewModelProvider(this).get(ReassignMemberViewModel::class.java)
        // This flag, together with is_create_edit, decides whether the adapter places an add-role
        // row after the members.
        viewModel.isIncludeBinderMembers = isRoleSupported()
        viewModel.setEnabled(isRoleEnabled())

        currentAssigneeUserId = getIntent().extras?.getString("current_assignee_user_id")
        setSupportActionBar(findViewById<Toolbar>(IdRes.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<Toolbar>(IdRes.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        val tempBundle = getIntent().extras
        // The extra is a Parceler wrapper, and Parcels.unwrap turns it back into the original
        // object before the type check.
        val parcelable = Parcels.unwrap<Any?>(tempBundle?.getParcelable<Parcelable>("BinderObjectVO"))
        if (parcelable is BinderObjectVO) {
            this.binderObject = parcelable.toBinderObject()
        }
        this.emptyView = findViewById<MXNoDataView>(IdRes.no_data_view)

        this.addRoleButton = findViewById<MaterialButton>(IdRes.btn_add_role)
        // The label dialog is prefilled with the current search text, so a search that found
        // nothing can become a new role.
        this.addRoleButton.setOnClickListener(View.OnClickListener { showAddLabelDialog(searchQuery) })

        this.recyclerView = findViewById<RecyclerView>(IdRes.recyclerView)
        this.recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = MemberAdapter()
        this.recyclerView.setAdapter(adapter)

        observeViewModel()
        // The cast requires the BinderObjectVO extra to be present. If binderObject is still null,
        // the cast throws.
        viewModel.initialize(this.binderObject as Room)

        this.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so presence is queried once per
                // completed scroll rather than on every frame.
                if (newState == 0) {
                    queryPresenceForVisibleItems()
                }
            }
        })
    }

    /**
     * Builds the toolbar. There is a Reassign item (group 2023, id 12) that starts disabled, and a
     * search view that shows inline without its magnifier icon or underline.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.menu_reassign_member, menu)
        if (!isCreateEdit()) {
            // onOptionsItemSelected matches on the id 12 given here.
            reassignMenu = menu.add(2023, 12, 0, StringRes.Reassign)
            reassignMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setReassignEnabled(false)
        }
        searchMenuItem = menu.findItem(IdRes.menu_search)
        val actionView = MenuItemCompat.getActionView(searchMenuItem) as SearchView
        actionView.setIconified(false)
        actionView.setIconifiedByDefault(false)

        val searchIcon = actionView.findViewById<ImageView>(AppCompatR.id.search_mag_icon)
        searchIcon.visibility = View.GONE
        searchIcon.setImageDrawable(null)

        val underline = actionView.findViewById<View>(AppCompatR.id.search_plate)
        if (underline != null) {
            underline.setBackground(null)
        }
        actionView?.setQueryHint(getString(StringRes.Search))
        // Typing is ignored. Filtering runs only when a query is submitted.
        actionView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(s: String): Boolean {
                return true
            }

            override fun onQueryTextSubmit(s: String): Boolean {
                searchQuery = s
                refreshFilter()
                return true
            }
        })
        // This assumes menu_reassign_member contains menu_search, because of the !! calls.
        searchMenuItem!!.setChecked(true)
        // Expanding and collapsing the item both go through setSearchMode, and each clears the
        // query.
        searchMenuItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                setSearchMode(false)
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                setSearchMode(true)
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * release is called after super.onDestroy so the view model can drop whatever initialize set
     * up.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
    }

    /**
     * Only the Reassign item (id 12) submits. The home button and every other item go to the base
     * class.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.getItemId() != 12) {
            return super.onOptionsItemSelected(menuItem)
        }
        submitResult()
        return true
    }

    private fun refreshFilter() {
        adapter.filterMembers()
    }

    /**
     * The query is cleared on every mode change. Entering search therefore hides the list, the
     * empty view and the button until a query is submitted, while leaving search shows all members
     * again.
     */
    protected fun setSearchMode(active: Boolean) {
        this.isSearchActive = active
        this.searchQuery = ""
        refreshFilter()
    }

    private fun isCreateEdit(): Boolean {
        return this.intent.extras?.getBoolean("is_create_edit") ?: false
    }

    private fun isFromSignature(): Boolean {
        return this.intent.extras?.getBoolean("arg_is_from_signature") ?: false
    }

    private fun isInternalOnly(): Boolean {
        return this.intent.extras?.getBoolean("arg_is_internal_only") ?: false
    }

    private fun isRoleEnabled(): Boolean {
        return this.intent.extras?.getBoolean("is_role_enable") ?: false
    }

    private fun isRoleSupported(): Boolean {
        return this.intent.extras?.getBoolean("is_role_supprot") ?: false
    }

    private fun isAddRoleAllowed(): Boolean {
        return false
    }

    /**
     * Handles a row tap. An internal-only screen rejects service accounts with a tip dialog and
     * keeps Reassign disabled. Create/edit mode returns the pick at once. Otherwise Reassign is
     * enabled, after an info dialog for team board members.
     */
    private fun onMemberSelected(member: User) {
        this.selectedUser = member
        // A full refresh moves the tick and the highlight from the old row to the new one.
        adapter.notifyDataSetChanged()
        val boardMember = member as? BinderMember

        val isInternalOnly = isInternalOnly()
        if (isInternalOnly && boardMember != null && boardMember.isServiceAccount) {
            setReassignEnabled(false)
            AndroidUtils.showTipDialog(this)
        } else if (isCreateEdit()) {
            submitResult()
        } else {
            if (boardMember != null && boardMember.isTeamBoardMember) {
                AndroidUtils.showInfoDialog(this, boardMember.isServiceAccount)
            }
            setReassignEnabled(true)
        }
    }

    private fun showAddLabelDialog(existingLabel: String?) {
        showLabelDialog(existingLabel) { label -> viewModel.createLabel(label) }
    }

    /**
     * Keeps allMembers as the last list from the view model and filteredMembers as what is shown.
     * The rows map onto filteredMembers, with an optional add-role row after the last member.
     */
    inner class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val TYPE_ADD_ROLE = 20
        private val TYPE_MEMBER = 10

        private var allMembers: List<User> = ArrayList()
        private val filteredMembers: MutableList<User>

        init {
            filteredMembers = ArrayList()
        }

        fun getFilteredMembers(): List<User> {
            return filteredMembers
        }

        fun getVisibleMembers(): List<User> {
            return filteredMembers
        }

        override fun getItemViewType(position: Int): Int {
            // The add-role row sits at position filteredMembers.size, one past the last member.
            // Example: with three members it is position 3.
            return if (viewModel.isIncludeBinderMembers && isCreateEdit() && position == filteredMembers.size) TYPE_ADD_ROLE else TYPE_MEMBER
        }

        /**
         * Matching is a case-insensitive substring test in the default locale. An empty query
         * matches every text.
         */
        private fun matchesQuery(text: String): Boolean {
            return text.lowercase(Locale.getDefault()).contains(searchQuery.lowercase(Locale.getDefault()))
        }

        fun setMembers(newList: List<User>) {
            allMembers = newList
            filterMembers()
        }

        /**
         * Rebuilds filteredMembers and the visibility of the list, the empty view and the button.
         * Outside search mode it copies every member. In search mode with a blank query it hides
         * all three views. With a query it keeps matches only.
         */
        fun filterMembers() {
            if (isSearchActive) {
                if (!TextUtils.isEmpty(searchQuery)) {
                    filteredMembers.clear()
                    for (user in allMembers) {
                        // A member matches on its display name, display email, email or phone
                        // number. A role matches on its label alone. Any other User type is
                        // dropped while a query is active.
                        if (user is BinderMember) {
                            val displayName = UserNameUtil.getDisplayName(user)
                            if (matchesQuery(displayName) || (!TextUtils.isEmpty(user.displayEmail) && matchesQuery(user.getDisplayEmail())) || (!TextUtils.isEmpty(user.email) && matchesQuery(user.email)) || (!TextUtils.isEmpty(user.phoneNum) && matchesQuery(
                                    user.phoneNum
                                ))
                            ) {
                                filteredMembers.add(user)
                            }
                        } else if (user is WorkflowRole) {
                            if (matchesQuery(user.roleLabel)) {
                                filteredMembers.add(user)
                            }
                        }
                    }
                    updateEmptyState()
                } else {
                    this@ReassignMemberActivity.recyclerView.setVisibility(View.GONE)
                    this@ReassignMemberActivity.emptyView.setVisibility(View.GONE)
                    this@ReassignMemberActivity.addRoleButton.setVisibility(View.GONE)
                }
            } else {
                filteredMembers.clear()
                filteredMembers.addAll(this.allMembers)
                updateEmptyState()
            }
            // Runs in all three branches, so the rows always reflect filteredMembers.
            notifyDataSetChanged()
        }

        /**
         * The add-role row only needs its click handler and its dimming. Member rows fill in their
         * text, avatar, selection state and click target.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The add-role row opens the label dialog when the view model is enabled. Otherwise it
            // shows the permission alert and is drawn at half opacity.
            if (holder !is MemberViewHolder) {
                if (holder is AddRoleViewHolder) {
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            if (this@ReassignMemberActivity.viewModel.isEnabled()) {
                                this@ReassignMemberActivity.showAddLabelDialog(searchQuery)
                            } else {
                                showPermissionDeniedAlert()
                            }
                        }
                    })
                    if (this@ReassignMemberActivity.viewModel.isEnabled()) {
                        holder.itemView.alpha = 1.0f
                    } else {
                        holder.itemView.alpha = 0.5f
                    }
                }
                return
            }
            val user = filteredMembers[position]
            holder.subtitle.setVisibility(View.VISIBLE)
            if (user is BinderMember) {
                holder.title.text = UserNameUtil.getMemberDisplayNameForUser(user, binderObject)
                holder.subtitle.text = FeatureChecks.getSubtitle(user)
                // A presence badge is drawn only when presence is enabled, the show-OOO-only
                // setting is off and the user is not restricted.
                var allowOOO = FeatureConfig.isUserPresenceEnabled()
                val isShowOOOOnly = FeatureConfig.isShowOOOOnly()
                if (isShowOOOOnly || user.isRestrictedUser) {
                    allowOOO = false
                }
                CoverViewHelper.loadItemCover(holder.avatar, user, allowOOO)
                holder.externalIndicator.setVisibility(if (FeatureChecks.isExternal(user)) View.VISIBLE else View.GONE)
                holder.itemView.alpha = 1.0f
            } else if (user is WorkflowRole) {
                holder.title.text = user.roleLabel
                holder.subtitle.text = getString(StringRes.Role)
                holder.externalIndicator.visibility = View.GONE
                CoverViewHelper.loadPlaceholder(holder.avatar)
                // Roles are dimmed when the view model is disabled, because tapping them then only
                // shows the permission alert.
                if (this@ReassignMemberActivity.viewModel.isEnabled()) {
                    holder.itemView.alpha = 1.0f
                } else {
                    holder.itemView.alpha = 0.5f
                }
            }
            holder.tick.visibility = if (selectedUser == user) View.VISIBLE else View.GONE
            if (selectedUser == user) {
                holder.itemView.setBackgroundColor(
                    ContextCompat.getColor(holder.itemView.context, ColorRes.colorSelectedBackground)
                )
            } else {
                // Recycled holders may carry a previous highlight, so unselected rows are reset to
                // colour 0 (transparent).
                holder.itemView.setBackgroundColor(0)
            }
            // The click handler reads the user back from the tag. Members are always selectable,
            // and roles only when the view model is enabled.
            holder.itemView.setTag(user)
            holder.itemView.setOnClickListener(View.OnClickListener { v ->
                if (this@ReassignMemberActivity.viewModel.isEnabled() || user is BinderMember) {
                    onMemberSelected(v.getTag() as User)
                } else {
                    showPermissionDeniedAlert()
                }
            })
        }

        /**
         * Any view type other than TYPE_ADD_ROLE inflates the member layout.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(this@ReassignMemberActivity)
            return if (viewType == TYPE_MEMBER) {
                MemberViewHolder(inflater.inflate(LayoutRes.item_reassign_member, parent, false))
            } else if (viewType == TYPE_ADD_ROLE) {
                AddRoleViewHolder(inflater.inflate(LayoutRes.item_add_role, parent, false))
            } else {
                MemberViewHolder(inflater.inflate(LayoutRes.item_reassign_member, parent, false))
            }
        }

        /**
         * The count adds one for the add-role row only when isAddRoleAllowed returns true.
         */
        override fun getItemCount(): Int {
            var count = this.filteredMembers.size
            if (isAddRoleAllowed()) {
                count++
            }
            return count
        }

    }

    inner class AddRoleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Looks up the row views once per holder, so binding does not search the view tree again.
     */
    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: MXCoverView
        val externalIndicator: ImageView
        val subtitle: TextView
        val title: TextView
        val tick: ImageView

        init {
            this.externalIndicator = itemView.findViewById<ImageView>(IdRes.external_indicator)
            this.title = itemView.findViewById<TextView>(IdRes.tv_title)
            this.subtitle = itemView.findViewById<TextView>(IdRes.tv_subtitle)
            this.avatar = itemView.findViewById<MXCoverView>(IdRes.user_avatar)
            this.tick = itemView.findViewById<ImageView>(IdRes.iv_tick)
        }
    }

    /**
     * Keeps the dialog's Add button in step with the label field, so an empty label cannot be
     * submitted.
     */
    private class ButtonStateWatcher(private val dialog: AlertDialog) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // The positive button is only usable once a label has been typed
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !TextUtils.isEmpty(s)
        }
    }

    companion object
}

/*
 * Shows the login screen that lists the workspaces tied to the account being signed in. onCreate
 * sorts the portals passed in the arguments into logged-in, pending and active lists, and
 * onViewCreated binds the active and pending lists to two instances of the nested adapter and
 * picks titles and visibility by which lists are empty. Active rows are picked with checkboxes,
 * and the toolbar menu button sends the picked domains to loginViewModel.loginToDomains. Pending
 * rows have join buttons that pass a SignupData to the LoginHost activity. If onDomainsFound
 * reports domains already logged in, a dialog offers a logout, and a successful logout retries the
 * same login.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepwl.taldanix.CreatePortalActivity
import com.belrazo.util.Log
import app.core.AppContext
import app.config.AppServices
import app.config.FeatureFlags
import client.MEPClient
import app.model.Account
import app.model.BinderUpdate
import app.model.Group2
import app.taldanix.PortalRegisterData
import uk.Portal
import app.signup.SignupData
import java.util.ArrayList
import java.util.Locale

/**
 * A fragment that shows the logged in or pending portal/workspace list in current account.
 */
class PortalListFragment : BaseLoginFragment() {
    /**
     * Nullable because the menu button and spinner exist only after the menu provider inflates its
     * action view, and that provider is added only when there are active portals; every use goes
     * through ?. so these stay null otherwise.
     */
    private var menuButton: Button? = null
    private var progressBar: View? = null
    /**
     * Assigned in onViewCreated. showProgress, onDomainsFound and findPortalByDomain read these
     * adapters, so calling them before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activePortalsAdapter: PortalListAdapter
    private lateinit var pendingPortalsAdapter: PortalListAdapter
    /**
     * Assigned last in onViewCreated, after both adapters and the layout branches.
     */
    private lateinit var tryDifferentButton: Button
    private lateinit var createNewPortalButton: MaterialButton
    private lateinit var divider: View
    private lateinit var createAnotherPortalCard: MaterialCardView

    /**
     * Filled once in onCreate from the ARGS_PORTALS argument, and each portal lands in exactly one
     * list. Logged-in portals are never shown in a list; they only decide which empty-state text
     * appears.
     */
    private val loggedInPortals = mutableListOf<Portal>()
    private val activePortals = mutableListOf<Portal>()
    private val pendingPortals = mutableListOf<Portal>()

    /**
     * Collects the domain of each picked active group, in the order they were picked, and logs in
     * to all of them with the shared loginData. It runs from the menu button and again after a
     * successful logout, so a retry reuses the current selection.
     */
    private fun loadActiveDomains() {
        val domains = mutableListOf<String>()
        for (group in activePortalsAdapter.selectedGroups) {
            domains.add(group.domain)
        }
        loginViewModel.loginToDomains(domains, loginData)
    }

    /**
     * Reads the login_data argument again on each access instead of using loginData. It takes
     * account unless that is empty, otherwise verificationCode, and falls back to "" when the
     * argument is missing or the chosen value is null. For example, an account of "" with a
     * verificationCode of "abc" gives "abc".
     */
    private val displayName: String
        get() {
            val args = arguments
            val data: LoginData?
            data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args?.getParcelable(
                    "login_data", LoginData::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                args?.getParcelable("login_data") as? LoginData
            }
            if (data != null) {
                val firstName = data.account
                val lastName = data.verificationCode
                return (if (TextUtils.isEmpty(firstName)) lastName else firstName) ?: ""
            }
            return ""
        }

    /**
     * Starts CreatePortalActivity and copies fields from the login_data argument into a
     * PortalRegisterData under the same extra key. When the argument is missing, the activity
     * starts with no extra. The host activity is finished afterwards, so it is not left behind the
     * new one.
     */
    private fun openCreatePortal() {
        val intent = Intent(requireContext(), CreatePortalActivity::class.java)
        val args = arguments
        val data: LoginData?
        data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args?.getParcelable("login_data", LoginData::class.java)
        } else {
            @Suppress("DEPRECATION")
            args?.getParcelable("login_data") as? LoginData
        }
        if (data != null) {
            val portalData = PortalRegisterData(data.loginType)
            portalData.firstName = data.account
            portalData.lastName = data.region
            portalData.email = data.redirectUrl
            portalData.phone = data.deviceId
            portalData.companyName = data.callbackUrl
            intent.putExtra("login_data", portalData)
        }
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Passes the extras of the activity's launch intent, not this fragment's arguments, and does
     * nothing when the host is not a LoginHost.
     */
    private fun onTryDifferentClicked() {
        val host = activity
        if (host is LoginHost) {
            host.onTryDifferentAccount(requireActivity().intent.extras, true)
        }
    }

    /**
     * Searches only the groups picked in the active list. A reported domain that belongs to no
     * picked group returns null and is dropped from the logout dialog.
     */
    private fun findPortalByDomain(domain: String): Group2? {
        for (group in activePortalsAdapter.selectedGroups) {
            if (group.domain == domain) {
                return group
            }
        }
        return null
    }

    /**
     * Joins the group names with ", " for the message and uses the domain count to choose the
     * plural form. For example, groups "A" and "B" give "A, B" and the quantity 2. The dialog
     * cannot be dismissed by tapping outside, so the user must choose Log Out or Cancel. Cancel
     * only closes it, and the rows stay enabled because onDomainsFound already re-enabled them.
     */
    private fun showAlreadyLoggedInDialog(
        newPortals: List<Group2>
    ) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        var orgName = ""
        val domains = mutableListOf<String>()
        for ((index, group) in newPortals.withIndex()) {
            if (index == 0) {
                orgName = group.brandNameOrName
            } else {
                orgName += ", " + group.brandNameOrName
            }
            domains += group.domain
        }
        val message = resources.getQuantityString(
            R.plurals.You_need_to_log_out_of_X_before_you_can_log_in_with_a_different_account,
            domains.size,
            orgName
        )

        builder.setTitle(R.string.You_are_already_logged_in)
            .setMessage(message)
            .setPositiveButton(R.string.Log_Out) { dialog: DialogInterface?, which: Int ->
                onLogOutConfirmed(
                    domains,
                    dialog,
                    which
                )
            }
            .setNegativeButton(R.string.Cancel, null)
            .setCancelable(false)
        builder.show()
    }

    /**
     * dialog and which are not used. This clears the loading state and then logs out the listed
     * domains with the logout option from FeatureFlags. onLogoutAccountsSuccess retries the login
     * once the logout succeeds.
     */
    private fun onLogOutConfirmed(domains: List<String>, dialog: DialogInterface?, which: Int) {
        setLoadingState(false)
        loginViewModel.logoutAccounts(
            domains,
            FeatureFlags.getLogoutOption()
        )
    }

    /**
     * loginAction 1 means some domains are already logged in. Those domains are mapped back to
     * picked groups for the logout dialog. Any other value shows the base error dialog. Both paths
     * re-enable the try-different button and the rows that showProgress disabled. The menu
     * button's enabled state is not changed here.
     */
    override fun onDomainsFound(domains: List<String>, loginAction: Int) {
        if (loginAction == 1) {
            val newPortals: MutableList<Group2> = mutableListOf()
            for (domain in domains) {
                val group = findPortalByDomain(domain)
                group?.let { newPortals.add(it) }
            }
            showAlreadyLoggedInDialog(newPortals)
        } else {
            showErrorDialog(loginData.resolveAction(), loginAction)
        }
        tryDifferentButton.isEnabled = true
        activePortalsAdapter.setItemsEnabled(true)
        pendingPortalsAdapter.setItemsEnabled(true)
    }

    override fun onLogoutAccountsSuccess(accountList: List<Account>) {
        // the account is logged out successfully.
        Log.d(getLogTag(), "onLogoutAccountsSuccess()")
        // Retries the login with the same picked domains and loginData that led to the logout.
        loadActiveDomains()
    }

    /**
     * Swaps the menu button for its spinner. setItemsEnabled sends an enable payload to every row,
     * so rows cannot be picked or joined while a request runs.
     */
    override fun showProgress() {
        menuButton?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        tryDifferentButton.isEnabled = false
        activePortalsAdapter.setItemsEnabled(false)
        pendingPortalsAdapter.setItemsEnabled(false)
    }

    /**
     * Only restores the menu button and spinner. Rows and the try-different button stay disabled
     * until onDomainsFound re-enables them.
     */
    override fun hideProgress() {
        menuButton?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
    }

    /**
     * Copies the login_data argument into the inherited loginData, so later reads such as
     * getDefaultDomain and the signup fields see it. Then it sorts the portals: the LOGGED_IN
     * state is checked first, then isPending, and everything else counts as active. A pending
     * portal whose state is LOGGED_IN therefore counts as logged in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Make sure loginData is initialized.
        val args = arguments
        if (args != null) {
            val data: LoginData?
            data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("login_data", LoginData::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable("login_data") as? LoginData
            }
            if (data != null) {
                loginData.copyFrom(data)
            }
            val portals: List<Portal>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelableArrayList(ARGS_PORTALS, Portal::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelableArrayList(ARGS_PORTALS)
            }
            portals?.let {
                for (p in it) {
                    val state = p.state
                    if (state != null && state == Account.State.LOGGED_IN) {
                        loggedInPortals.add(p)
                    } else if (p.isPending) {
                        pendingPortals.add(p)
                    } else {
                        activePortals.add(p)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_portal_list, container, false)
    }

    /**
     * Both adapters are created before the menu provider, because onCreateMenu reads
     * activePortalsAdapter.selectedGroups. tryDifferentButton is looked up at the very end.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val host = activity
        if (host is AppCompatActivity) {
            host.setSupportActionBar(toolbar)
            host.supportActionBar?.apply {
                setDisplayShowTitleEnabled(false)
                setDisplayHomeAsUpEnabled(true)
            }
        }
        // The up arrow goes through the activity's back dispatcher, so any back callbacks the
        // activity registered also run.
        toolbar.setNavigationOnClickListener {
            onNavigateUpClicked()
        }
        createNewPortalButton = view.findViewById(R.id.btn_create_new_portal)
        createNewPortalButton.setOnClickListener {
            onCreatePortalClicked()
        }
        divider = view.findViewById(R.id.divider_2)

        createAnotherPortalCard = view.findViewById(R.id.create_portal_layout)
        createAnotherPortalCard.setOnClickListener {
            onCreateAnotherPortalClicked()
        }

        // Active rows use checkbox mode and the plain item layout. Each toggle enables the menu
        // button exactly when at least one group is picked. onGroupSelected stays empty because
        // these rows have no join button.
        activePortalsAdapter = PortalListAdapter(
            requireContext(), false, false,
            object : PortalListAdapter.ActionListener {
                override fun onGroupSelected(group: Group2, groupMember: BinderUpdate) {

                }

                override fun onAdapterChanged(adapter: PortalListAdapter, group: Group2) {
                    menuButton?.isEnabled = !adapter.selectedGroups.isEmpty()
                }
            }
        )

        // Pending rows use join mode. The tonal layout is used only when there are also active
        // portals on screen.
        pendingPortalsAdapter = PortalListAdapter(
            requireContext(), true,
            activePortals.isNotEmpty(),
            object : PortalListAdapter.ActionListener {
                override fun onGroupSelected(group: Group2, groupMember: BinderUpdate) {
                    // Maps the login type to a signup type. For example, 700 gives 200 and 500
                    // gives 300, and any unlisted type falls back to 100.
                    val signupType = when (loginData.loginType) {
                        400 -> 100
                        500 -> 300
                        600 -> 400
                        700 -> 200
                        else -> 100
                    }
                    val signupData = SignupData(signupType)
                    signupData.orgDomain = group.domain
                    signupData.account = loginData.account
                    signupData.verificationCode = loginData.verificationCode
                    signupData.redirectUrl = loginData.redirectUrl
                    signupData.deviceId = loginData.deviceId
                    signupData.region = loginData.region
                    signupData.sessionId = loginData.sessionId
                    // The rest of the login fields and the member's auto-signed-in flag are copied
                    // over. Freemium groups go through joinFreemiumPortal with signupSource(); all
                    // other groups go through joinPortal. Both calls get the fragment's arguments.
                    signupData.setAutoSignedIn(groupMember.isAutoSignedIn)
                    val host = activity
                    if (host is LoginHost) {
                        if (group.isFreemium) {
                            host.joinFreemiumPortal(arguments, signupData, groupMember, signupSource())
                        } else {
                            host.joinPortal(arguments, signupData, groupMember)
                        }
                    }
                }

                override fun onAdapterChanged(adapter: PortalListAdapter, group: Group2) {

                }
            }
        )
        // If we have any active portal, should enable Start menu to let user to select.
        if (activePortals.isNotEmpty()) {
            // The provider is bound to viewLifecycleOwner at STARTED, so the menu appears while
            // the view is started and goes away with the view. Without active portals it is never
            // added, and menuButton and progressBar stay null.
            if (activity is MenuHost) {
                val menuHost = activity as MenuHost
                menuHost.addMenuProvider(object : MenuProvider {
                    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                        menuInflater.inflate(R.menu.menu_filled_button, menu)
                        // menubar menu
                        val item = menu.findItem(R.id.menu_item_btn)
                        menuButton = item.actionView?.findViewById(R.id.btn_menu)
                        progressBar = item.actionView?.findViewById(R.id.progressBar_action)
                        // set text.
                        val action = if (MEPClient.isLinked()) getString(R.string.Add) else getString(R.string.Start)
                        menuButton?.text = action
                        menuButton?.isEnabled = activePortalsAdapter.selectedGroups.isNotEmpty()
                        menuButton?.setOnClickListener {
                            loadActiveDomains()
                        }
                        progressBar?.visibility = View.GONE
                    }

                    // Returns false because clicks go to the button's own listener, not to the
                    // menu item.
                    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                        return false
                    }
                }, viewLifecycleOwner, Lifecycle.State.STARTED)
            }
        }

        val portalTitle = view.findViewById<TextView>(R.id.your_portals_title)
        val portalSubtitle = view.findViewById<TextView>(R.id.tv_your_portals_subtitle)
        val portalRecyclerView = view.findViewById<RecyclerView>(R.id.rv_portals).apply {
            layoutManager = FixedLinearLayoutManager(this@PortalListFragment.context)
        }

        val pendingPortalsTitle = view.findViewById<TextView>(R.id.tv_portals_list_pending_title)
        val pendingPortalsSubtitle = view.findViewById<TextView>(R.id.tv_portals_list_pending_subtitle)
        val divider1 = view.findViewById<View>(R.id.divider)
        val pendingPortalRecyclerView = view.findViewById<RecyclerView>(R.id.rv_portals_list_pending).apply {
            layoutManager = FixedLinearLayoutManager(requireContext())
        }
        // One decoration is shared by both lists. Orientation 1 is vertical, with a 16dp start
        // inset, a 1dp line in colorSurfaceVariant, and no line after the last row.
        val decoration = MaterialDividerItemDecoration(
            requireContext(),
            1
        )
        decoration.setDividerInsetStart(
            ActivityNavigator.dpToPx(
                requireContext(),
                16f
            )
        )
        decoration.setDividerThickness(
            ActivityNavigator.dpToPx(
                requireContext(),
                1f
            )
        )
        decoration.setDividerColor(
            MaterialColors.getColor(
                portalRecyclerView,
                R.attr.colorSurfaceVariant
            )
        )
        decoration.setLastItemDecorated(false)
        portalRecyclerView.addItemDecoration(decoration)
        pendingPortalRecyclerView.addItemDecoration(decoration)

        portalRecyclerView.adapter = activePortalsAdapter
        pendingPortalRecyclerView.adapter = pendingPortalsAdapter

        // Neither active nor pending portals: both lists and the pending header are hidden, and
        // the text and create control depend on whether any portal is already logged in. A
        // brand-new account gets the create button, and an account that is fully signed in gets
        // the create-another card.
        if (activePortals.isEmpty() && (pendingPortals.isEmpty())) {
            if (loggedInPortals.isEmpty()) {
                portalTitle.setText(R.string.Looks_like_you_are_new_to_Moxo)
                portalSubtitle.text = getString(R.string.There_is_no_portal_or_invitation_associated_with_x, displayName)
                if (isCreatePortalAllowed()) {
                    createNewPortalButton.visibility = View.VISIBLE
                }
            } else {
                portalTitle.setText(R.string.You_are_already_signed_in)
                portalSubtitle.text = getString(R.string.You_are_signed_in_to_all_workspaces_associated_with_X, displayName)
                if (isCreatePortalAllowed()) {
                    createAnotherPortalCard.visibility = View.VISIBLE
                }
            }
            portalRecyclerView.visibility = View.GONE
            pendingPortalRecyclerView.visibility = View.GONE
            pendingPortalsTitle.visibility = View.GONE
            pendingPortalsSubtitle.visibility = View.GONE
            divider1.visibility = View.GONE
        } else if (pendingPortals.isNotEmpty()) {
            // 1. some active portals and pending portals
            // 2. only pending portals
            if (activePortals.isNotEmpty()) {
                portalTitle.text = getString(R.string.Add_portals_to_get_back_to_working_with_your_team)
                portalSubtitle.text = getString(R.string.Please_select_from_the_portals_below_that_are_associated_with_X, displayName)
                portalRecyclerView.visibility = View.VISIBLE
                pendingPortalRecyclerView.visibility = View.VISIBLE
                pendingPortalsTitle.visibility = View.VISIBLE
                pendingPortalsSubtitle.visibility = View.VISIBLE
                divider1.visibility = View.VISIBLE
                if (isCreatePortalAllowed()) {
                    divider.visibility = View.VISIBLE
                    createAnotherPortalCard.visibility = View.VISIBLE
                }
            } else {
                portalTitle.text = getString(R.string.Join_a_portal_to_get_started)
                portalSubtitle.text = getString(R.string.We_couldnot_find_an_active_account_associated_with_X, displayName, pendingPortals.size)
                portalRecyclerView.visibility = View.GONE
                pendingPortalRecyclerView.visibility = View.VISIBLE
                pendingPortalsTitle.visibility = View.GONE
                pendingPortalsSubtitle.visibility = View.GONE
                divider1.visibility = View.GONE
                if (isCreatePortalAllowed()) {
                    divider.visibility = View.VISIBLE
                    createAnotherPortalCard.visibility = View.VISIBLE
                }
            }
        } else {
            // only active portals
            portalTitle.text = getString(R.string.Add_portals_to_get_back_to_working_with_your_team)
            portalSubtitle.text = getString(R.string.Please_select_from_the_portals_below_that_are_associated_with_X, displayName)
            portalRecyclerView.visibility = View.VISIBLE
            pendingPortalRecyclerView.visibility = View.GONE
            pendingPortalsTitle.visibility = View.GONE
            pendingPortalsSubtitle.visibility = View.GONE
            divider1.visibility = View.GONE
            if (isCreatePortalAllowed()) {
                divider.visibility = View.VISIBLE
                createAnotherPortalCard.visibility = View.VISIBLE
            }
        }
        // Rows are added after the visibility is chosen. A list that is hidden still receives its
        // portals.
        activePortalsAdapter.addPortals(activePortals)
        pendingPortalsAdapter.addPortals(pendingPortals)

        // Assigned last, so anything that touches tryDifferentButton needs onViewCreated to have
        // finished.
        tryDifferentButton = view.findViewById<Button>(R.id.tv_try_diff).apply {
            setOnClickListener { onTryDifferentClicked() }
        }
    }

    /** New portals may be made from this app where it lets people sign up. */
    private fun isCreatePortalAllowed(): Boolean {
        return AppServices.isSignUpAllowed()
    }

    private fun onNavigateUpClicked() {
        val activity = activity as? ComponentActivity
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onCreatePortalClicked() {
        openCreatePortal()
    }

    private fun onCreateAnotherPortalClicked() {
        openCreatePortal()
    }

    override fun getDefaultDomain(): String {
        // Uses the login email as the default domain, or "" when it is null.
        return loginData.email ?: ""
    }

    override fun getLogTag(): String {
        return "PortalListFragment"

    }

    /**
     * Adds nothing to the base observers.
     */
    override fun bindObservers2() {
        super.bindObservers2()

    }

    companion object {
        @JvmStatic
        fun newInstance(
            loginData: LoginData?,
            portals: ArrayList<Portal>,
            extras: Bundle?
        ): PortalListFragment {
            val fragment = PortalListFragment()
            val args = Bundle()
            extras?.let { args.putAll(it) }
            loginData?.let {
                args.putParcelable("login_data", it)
            }
            args.putParcelableArrayList(ARGS_PORTALS, portals)
            fragment.arguments = args
            return fragment
        }

        const val ARGS_PORTALS: String = "portals"
    }

    /**
     * Lists portals in one of two modes. pendingPortal shows a join button per row that reports to
     * onGroupSelected. Otherwise rows act as checkboxes that fill selectedGroups and report to
     * onAdapterChanged. tonalStyle only picks the item layout.
     */
    class PortalListAdapter(
        private val context: Context,
        private val pendingPortal: Boolean, private val tonalStyle: Boolean,
        private val actionListener: ActionListener
    ) : RecyclerView.Adapter<PortalListAdapter.PortalViewHolder>() {
        interface ActionListener {
            fun onGroupSelected(group: Group2, groupMember: BinderUpdate)
            fun onAdapterChanged(adapter: PortalListAdapter, group: Group2)
        }

        /**
         * Only grows, because addPortals appends and nothing here removes entries.
         */
        private val portals = ArrayList<Portal>(3)
        /**
         * Read by the fragment for the menu button and the login. isGroupSelected checks
         * membership by groupId, so the same group is added only once.
         */
        val selectedGroups = mutableListOf<Group2>()
        /**
         * Read only when the enable payload is bound, so full binds do not apply it.
         */
        private var enabled: Boolean = true

        /**
         * In dark mode the dark branding color is used, falling back to the light one when it is
         * 0. If the color is still 0, the app primary color is used. The result is a rectangle
         * with 6dp rounded corners.
         */
        private fun createLogoBackground(group: Group2): Drawable {
            val darkMode = AndroidUtils.isDarkMode(AppContext.getAppContext())
            var brandingColor = if (darkMode) {
                group.brandingColorDark
            } else {
                group.brandingColor
            }
            if (darkMode && brandingColor == 0) {
                brandingColor = group.brandingColor
            }
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.RECTANGLE
            drawable.setColor(if (brandingColor == 0) AppContext.getColor(R.color.mxColorPrimary) else brandingColor)
            drawable.cornerRadius =
                ActivityNavigator.dpToPx(FeatureFlags.getApplicationContext(), 6f).toFloat()
            return drawable
        }

        /**
         * Trims characters up to the space, which covers control characters and spaces. It returns
         * the first remaining character, uppercased in the default locale. For example, "  acme"
         * gives "A", and a blank name gives "".
         */
        private fun getInitials(group: Group2): String {
            if (!TextUtils.isEmpty(group.brandNameOrName)) {
                val name = group.brandNameOrName
                val trimmed = name.trim { it <= ' ' }
                if (trimmed.isNotEmpty()) {
                    val customer = group.brandNameOrName.trim { it <= ' ' }
                    return customer.substring(0, 1).uppercase(Locale.getDefault())
                }
            }
            return ""
        }

        private fun isGroupSelected(g: Group2): Boolean {
            for (group in selectedGroups) {
                if (group.groupId == g.groupId) {
                    return true
                }
            }
            return false
        }

        /**
         * Forwards only when the portal has a member. A click on a portal with no member does
         * nothing.
         */
        private fun onJoinClicked(
            portalAccount: Portal, group: Group2, view: View
        ) {
            val groupMember = portalAccount.member
            groupMember?.let {
                actionListener.onGroupSelected(group, it)
            }
        }

        /**
         * The checkbox is set non-clickable in bind, so this row click toggles it by hand and
         * keeps selectedGroups in step without duplicates. The listener is told after every
         * toggle.
         */
        private fun onItemClicked(
            holder: PortalViewHolder, group: Group2, view: View
        ) {
            if (holder.checkBox.isChecked) {
                holder.checkBox.isChecked = false
                if (isGroupSelected(group)) {
                    selectedGroups.remove(group)
                }
            } else {
                holder.checkBox.isChecked = true
                if (!isGroupSelected(group)) {
                    selectedGroups.add(group)
                }
            }
            actionListener.onAdapterChanged(this, group)
        }

        /**
         * notifyDataSetChanged rebinds every row, including rows that were already shown.
         */
        fun addPortals(portals: Collection<Portal>) {
            this.portals.addAll(portals)
            notifyDataSetChanged()
        }

        /**
         * Each bind first shows the initials tile, then asks Glide to load the group's orgUrl with
         * full disk caching. When a logo arrives, it hides the initials and shows the image.
         * Without a URL the initials stay.
         */
        override fun onBindViewHolder(holder: PortalViewHolder, position: Int) {
            val portal = portals[position]
            val group = portal.group
            holder.titleView.text = group.brandNameOrName
            val domain = group.domain
            holder.subtitleView.text = domain
            holder.logoView.visibility = View.INVISIBLE
            holder.accessoryView.visibility = View.GONE
            holder.initialsView.visibility = View.VISIBLE
            holder.initialsView.background = createLogoBackground(group)
            holder.initialsView.text = getInitials(group)
            val logoUrl = group.orgUrl
            if (!TextUtils.isEmpty(logoUrl)) {
                val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(holder.itemView.context).load(logoUrl).apply(options)
                    .into(object : CustomTarget<Drawable>() {
                        override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                            holder.initialsView.visibility = View.GONE
                            holder.logoView.setImageDrawable(drawable)
                            holder.logoView.visibility = View.VISIBLE
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            // ignore
                        }
                    })
            }
            // Pending rows show only the join button. Active rows show the checkbox checked from
            // the current selection, and the whole row handles the click.
            if (pendingPortal) {
                holder.checkBox.visibility = View.GONE
                holder.joinButton.visibility = View.VISIBLE
                holder.joinButton.setOnClickListener { v -> onJoinClicked(portal, group, v) }
            } else {
                holder.checkBox.visibility = View.VISIBLE
                holder.joinButton.visibility = View.GONE
                holder.checkBox.isChecked = isGroupSelected(group)
                holder.checkBox.isClickable = false
                holder.itemView.setOnClickListener { v -> onItemClicked(holder, group, v) }
            }
        }

        /**
         * An empty payload list falls through to the full bind. Otherwise only the enable payload
         * acts: it sets the join button for pending rows, or the checkbox and row clickability for
         * active rows. Other payloads do nothing and cause no full rebind.
         */
        override fun onBindViewHolder(
            holder: PortalViewHolder, position: Int, payloads: MutableList<Any>
        ) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads)
            } else {
                for (payload in payloads) {
                    if (payload.toString() == PAYLOAD_SET_ENABLED) {
                        if (pendingPortal) {
                            holder.joinButton.isEnabled = enabled
                        } else {
                            holder.checkBox.isEnabled = enabled
                            holder.itemView.isClickable = enabled
                        }
                    }
                }
            }
        }

        /**
         * The layout depends on tonalStyle. Holders are marked non-recyclable, so a row's view is
         * not handed to another position.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PortalViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(if (tonalStyle) R.layout.mx_portal_list_item_layout_tonal else R.layout.mx_portal_list_item_layout, parent, false)
            return PortalViewHolder(view).apply {
                setIsRecyclable(false)
            }

        }

        override fun getItemCount(): Int {
            return portals.size
        }

        /**
         * Sends the payload only when the state actually changes. For example, two calls with
         * false in a row send one update.
         */
        fun setItemsEnabled(enabled: Boolean) {
            if (this.enabled != enabled) {
                this.enabled = enabled
                notifyItemRangeChanged(0, portals.size, PAYLOAD_SET_ENABLED)
            }
        }

        /**
         * The same holder serves both item layouts, so every id looked up here must exist in each.
         * accessoryView is always hidden in bind.
         */
        class PortalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val titleView: TextView = itemView.findViewById(R.id.tv_title)

            val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)

            val initialsView: TextView = itemView.findViewById(R.id.tv_initials)

            val logoView: ImageView = itemView.findViewById(R.id.iv_logo)

            val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

            val accessoryView: ImageView = itemView.findViewById(R.id.iv_accessory)

            val joinButton: Button = itemView.findViewById(R.id.btn_join)
        }

        companion object {
            private const val PAYLOAD_SET_ENABLED = "payload_set_enabled"
        }
    }
}

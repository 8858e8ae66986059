/*
 * Lets the user pick search filters and hands them back to the calling activity. onCreate reads a
 * SearchFilterData from the arguments, onViewCreated sets six filter items from it and wires their
 * listeners, and setupMenu adds a toolbar menu whose action view holds the clear-all button. Every
 * check change enables Apply and recomputes whether clear-all is enabled through isDefaultFilter.
 * Apply copies the checks back into filterData and finishes with RESULT_OK, while Home finishes
 * with RESULT_CANCELED.
 */
package app.chatsearch

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.timeline.TimelineFilterItem
import app.core.AppContext
import theme.ColorToken

class FilterFragment : Fragment() {

    /**
     * Comes from the arguments, or is a fresh default; Apply mutates it and sends it back as the
     * result extra.
     */
    private lateinit var filterData: SearchFilterData

    /**
     * The six toggles are assigned only in onViewCreated, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var unreadItem: TimelineFilterItem
    private lateinit var directItem: TimelineFilterItem
    private lateinit var groupItem: TimelineFilterItem
    private lateinit var flowItem: TimelineFilterItem
    private lateinit var clientItem: TimelineFilterItem
    private lateinit var internalItem: TimelineFilterItem

    /**
     * Button from the toolbar menu's action view, assigned in onCreateMenu rather than found in
     * the layout.
     */
    private lateinit var clearAllButton: Button
    private lateinit var applyButton: Button

    // True when no filter option in a visible section is checked
    private fun isDefaultFilter(): Boolean {
        if (unreadItem.isChecked()) return false
        // Checks in a disabled section are ignored, so a checked client item with member type off
        // still counts as default.
        if (filterData.isMemberTypeEnabled) {
            if (clientItem.isChecked()) return false
            if (internalItem.isChecked()) return false
        }
        if (filterData.isConversationTypeEnabled) {
            // The flow item counts here even when it is hidden by the org config.
            if (directItem.isChecked() || groupItem.isChecked() || flowItem.isChecked()) return false
        }
        return true
    }

    private fun setupMenu() {
        val menuProvider = object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clears items already in the menu before inflating, so repeated menu creation
                // does not duplicate the filter items.
                menu.clear()
                menuInflater.inflate(MenuRes.menu_timeline_filter, menu)
                // Both non-null assertions throw if the menu resource lacks this item or its
                // action view.
                val clearAll = menu.findItem(IdRes.menu_clear_all)!!
                val actionView = clearAll.actionView!!
                val clearAllButton = actionView.findViewById<Button>(IdRes.btn_clear_all)
                clearAllButton.text = getString(StringRes.clear_all)
                // Unchecks all six items, enables Apply so the empty filter can be submitted, and
                // disables clear-all because nothing is checked anymore.
                clearAllButton.setOnClickListener {
                    unreadItem.setChecked(false)
                    directItem.setChecked(false)
                    groupItem.setChecked(false)
                    flowItem.setChecked(false)
                    clientItem.setChecked(false)
                    internalItem.setChecked(false)
                    applyButton.isEnabled = true
                    this@FilterFragment.clearAllButton.isEnabled = false
                }
                // Initial state mirrors the checks already restored in onViewCreated.
                clearAllButton.isEnabled = !isDefaultFilter()
                // Copies the local button into the field of the same name, which the shared check
                // listener reads.
                this@FilterFragment.clearAllButton = clearAllButton
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Every item selection returns true, so all menu events are consumed, not just
                // Home.
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        requireActivity().setResult(Activity.RESULT_CANCELED)
                        requireActivity().finish()
                    }
                }
                return true
            }
        }

        // Add the MenuProvider with a lifecycle owner and state
        requireActivity().addMenuProvider(menuProvider, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 and later use the typed getParcelable; older levels cast with as?, so missing
        // arguments or a wrong type fall back to SearchFilterData().
        filterData = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(ARG_FILTER_DATA, SearchFilterData::class.java)
            } else {
                it.getParcelable<Parcelable>(ARG_FILTER_DATA) as? SearchFilterData
            }
        } ?: SearchFilterData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //setup toolbar
        val toolbar = view.findViewById<Toolbar>(IdRes.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)

        // One resolved surface color is shared by all three section cards.
        val surfaceColor = ColorToken.SURFACE_1.resolve(requireContext())

        val unreadLayout = view.findViewById<MaterialCardView>(IdRes.card_unread)
        unreadLayout.setCardBackgroundColor(surfaceColor)

        val conversationTypeLayout = view.findViewById<MaterialCardView>(IdRes.card_conversation_type)
        conversationTypeLayout.setCardBackgroundColor(surfaceColor)

        val memberTypeLayout = view.findViewById<MaterialCardView>(IdRes.card_member_type)
        memberTypeLayout.setCardBackgroundColor(surfaceColor)

        val memberLabel = view.findViewById<View>(IdRes.label_member_type)
        // A section label is hidden when its flag in filterData is off.
        memberLabel.isVisible = filterData.isMemberTypeEnabled

        val conversationLabel = view.findViewById<View>(IdRes.label_conversation_type)
        conversationLabel.isVisible = filterData.isConversationTypeEnabled

        // Reads applyButton and clearAllButton, which are assigned later, so it is attached only
        // after the initial setChecked calls below.
        val checkedChangedListener = CompoundButton.OnCheckedChangeListener { _, _ ->
            applyButton.isEnabled = true
            clearAllButton.isEnabled = !isDefaultFilter()
        }

        unreadItem = view.findViewById<TimelineFilterItem>(IdRes.filter_unread).apply {
            setChecked(filterData.isUnreadChecked)
        }

        clientItem = view.findViewById<TimelineFilterItem>(IdRes.filter_client).apply {
            setChecked(filterData.isClientChecked)
        }

        internalItem = view.findViewById<TimelineFilterItem>(IdRes.filter_internal).apply {
            setChecked(filterData.isInternalChecked)
        }

        directItem = view.findViewById<TimelineFilterItem>(IdRes.filter_direct).apply {
            setChecked(filterData.isDirectChecked)
        }

        groupItem = view.findViewById<TimelineFilterItem>(IdRes.filter_group).apply {
            setChecked(filterData.isGroupChecked)
        }

        flowItem = view.findViewById<TimelineFilterItem>(IdRes.filter_flow).apply {
            // The org config decides only whether the flow item shows; its stored check is still
            // restored and later written back.
            val flowMode = AppContext.getInstance().getUserContext().getOrgConfig().isFlowEnabled()
            setChecked(filterData.isFlowChecked)
            setVisibility(if (flowMode) View.VISIBLE else View.GONE)
        }

        listOf(
            unreadItem,
            clientItem,
            internalItem,
            directItem,
            groupItem,
            flowItem,
        ).forEach { item ->
            item.setOnClickListener { item.setChecked(!item.isChecked()) }
            item.setOnCheckedChangeListener(checkedChangedListener)
        }

        // Starts disabled, so Apply becomes possible only after some check changes or clear-all
        // runs.
        applyButton = view.findViewById<Button>(IdRes.btn_apply).apply {
            isEnabled = false
        }

        applyButton.setOnClickListener {
            // All six values are written, including a hidden flow item's check.
            filterData.isUnreadChecked = unreadItem.isChecked()
            filterData.isClientChecked = clientItem.isChecked()
            filterData.isInternalChecked = internalItem.isChecked()
            filterData.isDirectChecked = directItem.isChecked()
            filterData.isGroupChecked = groupItem.isChecked()
            filterData.isFlowChecked = flowItem.isChecked()
            requireActivity().let { activity ->
                activity.setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra(ARG_FILTER_DATA, filterData)
                )
                activity.finish()
            }
        }
        // Runs last because the clear-all handler touches the filter items and applyButton set up
        // above.
        setupMenu()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.fragment_timeline_filter, container, false)
    }

    companion object {
        /**
         * Key shared by the incoming argument and the returned result extra.
         */
        private const val ARG_FILTER_DATA = "filter_data"
    }

}

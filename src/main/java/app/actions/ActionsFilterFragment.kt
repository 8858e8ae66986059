/*
 * Shows a screen of checkable action filters, pre-ticks the ones whose type codes came in the
 * fragment arguments, and returns the ticked codes to the host activity as an int array under
 * "result". onCreate reads the incoming codes, and onCreateOptionsMenu and onViewCreated then use
 * them to set the starting state of the Clear All button, the Apply button and every item. Each
 * item is bound with its own integer type code and collected in filterItems. onClick toggles or
 * pairs items and updates both buttons. finishWithResult walks filterItems to build the result,
 * while the Up button cancels without one.
 */
package app.actions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.core.AppContext
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.actions.ActionsFilterItemLayout

/**
 * Handles clicks for every filter item through onClick, dispatching on the clicked view's id
 * rather than keeping a separate listener per item.
 */
class ActionsFilterFragment : Fragment(), OnClickListener {
    private lateinit var toolbar: Toolbar
    private lateinit var applyButton: MaterialButton
    /**
     * Type codes preselected by the caller; null or empty means nothing was preselected, and it is
     * never changed after onCreate, so it always reflects the state on entry.
     */
    private var selectedTypes: IntArray? = null
    private lateinit var clearAllButton: Button
    private lateinit var typeTitleView: AppCompatTextView
    private lateinit var typeCardView: MaterialCardView
    private lateinit var acknowledgeItem: ActionsFilterItemLayout
    private lateinit var approvalItem: ActionsFilterItemLayout
    private lateinit var eSignItem: ActionsFilterItemLayout
    private lateinit var fileRequestItem: ActionsFilterItemLayout
    private lateinit var formRequestItem: ActionsFilterItemLayout
    private lateinit var meetingRequestItem: ActionsFilterItemLayout
    private lateinit var todoItem: ActionsFilterItemLayout
    private lateinit var transactionItem: ActionsFilterItemLayout
    private lateinit var integrationItem: ActionsFilterItemLayout

    private lateinit var createByMeItem: ActionsFilterItemLayout
    private lateinit var createByOthersItem: ActionsFilterItemLayout
    private lateinit var assignedToMeItem: ActionsFilterItemLayout
    private lateinit var assignedToOthersItem: ActionsFilterItemLayout

    /**
     * Holds every bound item in the order added in onViewCreated, which fixes the order of codes
     * in the result array and is what clear-all and hasAnySelection iterate over.
     */
    private val filterItems: MutableList<ActionsFilterItemLayout> = mutableListOf()

    override fun onCreateView(
        layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?
    ): View? {
        return layoutInflater.inflate(LayoutRes.fragment_actions_filter, viewGroup, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Preselected types passed in the arguments
        getArguments()?.apply {
            // Must run before onCreateOptionsMenu and onViewCreated, since both read selectedTypes
            // to pick their initial enabled and checked states.
            selectedTypes = getIntArray("mSelectedItems")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(MenuRes.menu_actions_filter, menu)
        val clearItem = menu.findItem(IdRes.menu_clear_all)
        // clearAllButton is assigned only here, so setClearAllEnabled, and with it onClick and
        // clearAllFilters, relies on the options menu having already been created.
        clearAllButton = clearItem.actionView!!.findViewById(IdRes.btn_menu)
        clearAllButton.setText(getText(StringRes.clear_all))
        clearAllButton.setOnClickListener {
            clearAllFilters()
        }

        // Clear All starts enabled only when codes were preselected, e.g. arguments [1, 3] enable
        // it, while a missing or empty array leaves it disabled.
        setClearAllEnabled(!selectedTypes.isNullOrEmpty())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                // Up navigation ends the activity with RESULT_CANCELED and no intent, so the
                // caller keeps its previous filter.
                activity?.setResult(Activity.RESULT_CANCELED)
                activity?.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Toolbar
        toolbar = view.findViewById(IdRes.action_filter_toolbar)
        setupToolbar()

        // Apply Button
        applyButton = view.findViewById(IdRes.actions_filter_apply)
        // Same rule as Clear All at start: Apply is usable immediately only if the caller passed
        // preselected codes.
        applyButton.setEnabled(!selectedTypes.isNullOrEmpty())
        applyButton.setOnClickListener {
            finishWithResult()
        }

        // Transaction filter type
        val isShowTransaction = AppContext.getInstance().getSession().getOrgConfig().isTransactionEnabled()

        // Type filters
        typeTitleView = view.findViewById(IdRes.filter_type_title)
        typeTitleView.setVisibility(View.VISIBLE)
        typeCardView = view.findViewById(IdRes.type_card_layout)
        typeCardView.setVisibility(View.VISIBLE)

        // Each item follows the same pattern: find, show, register in filterItems, bind with its
        // label, its preselected state and its code, then route clicks to onClick.
        acknowledgeItem = view.findViewById(IdRes.item_acknowledge)
        acknowledgeItem.setVisibility(View.VISIBLE)
        filterItems.add(acknowledgeItem)
        acknowledgeItem.bind(
            ActionFilterEntity(
                getString(StringRes.acknowledge),
                isTypeSelected(1),
                true,
                1
            )
        )
        acknowledgeItem.setOnClickListener(this)

        approvalItem = view.findViewById(IdRes.item_approval)
        approvalItem.setVisibility(View.VISIBLE)
        filterItems.add(approvalItem)
        approvalItem.bind(
            ActionFilterEntity(
                getString(StringRes.approval),
                isTypeSelected(2),
                true,
                2
            )
        )
        approvalItem.setOnClickListener(this)

        eSignItem = view.findViewById(IdRes.item_esign)
        eSignItem.setVisibility(View.VISIBLE)
        filterItems.add(eSignItem)
        eSignItem.bind(
            ActionFilterEntity(
                getString(StringRes.esign),
                isTypeSelected(3),
                true,
                3
            )
        )
        eSignItem.setOnClickListener(this)

        fileRequestItem = view.findViewById(IdRes.item_file_request)
        fileRequestItem.setVisibility(View.VISIBLE)
        filterItems.add(fileRequestItem)
        fileRequestItem.bind(
            ActionFilterEntity(
                getString(StringRes.file_request),
                isTypeSelected(4),
                true,
                4
            )
        )
        fileRequestItem.setOnClickListener(this)

        // The form request item carries code 12 even though it sits between codes 4 and 5 in the
        // list, so the result order is by list position, not by code value.
        formRequestItem = view.findViewById<ActionsFilterItemLayout>(IdRes.item_form_request)
        formRequestItem.setVisibility(View.VISIBLE)
        filterItems.add(formRequestItem)
        formRequestItem.bind(
            ActionFilterEntity(
                getString(StringRes.form_request),
                isTypeSelected(12),
                true,
                12
            )
        )
        formRequestItem.setOnClickListener(this)


        meetingRequestItem = view.findViewById(IdRes.item_meeting_request)
        filterItems.add(meetingRequestItem)
        meetingRequestItem.bind(
            ActionFilterEntity(
                getString(StringRes.meeting_request), isTypeSelected(5), true,
                5
            )
        )
        meetingRequestItem.setOnClickListener(this)


        todoItem = view.findViewById(IdRes.item_todo)
        todoItem.setVisibility(View.VISIBLE)
        filterItems.add(todoItem)
        todoItem.bind(
            ActionFilterEntity(
                getString(StringRes.todo),
                isTypeSelected(6),
                true,
                6
            )
        )
        todoItem.setOnClickListener(this)

        transactionItem = view.findViewById(IdRes.item_transaction)
        if (isShowTransaction) {
            transactionItem.setVisibility(View.VISIBLE)
        } else {
            transactionItem.setVisibility(View.GONE)
        }
        // The transaction item is registered even when hidden, so a preselected code 7 stays
        // checked and is still returned when the org config disables transactions.
        filterItems.add(transactionItem)
        transactionItem.bind(
            ActionFilterEntity(
                getString(StringRes.transaction),
                isTypeSelected(7),
                true,
                7
            )
        )
        transactionItem.setOnClickListener(this)

        integrationItem = view.findViewById(IdRes.item_integration)
        filterItems.add(integrationItem)
        integrationItem.bind(
            ActionFilterEntity(
                getString(StringRes.integration),
                isTypeSelected(14),
                true,
                14
            ),
            false
        )
        integrationItem.setOnClickListener(this)

        // The four ownership items (codes 8 to 11) are bound without the third argument, so they
        // take ActionFilterEntity's default for it.
        createByMeItem = view.findViewById(IdRes.item_create_by_me)
        filterItems.add(createByMeItem)
        createByMeItem.bind(
            ActionFilterEntity(
                getString(StringRes.created_by_me),
                isTypeSelected(8),
                type = 8
            )
        )
        createByMeItem.setOnClickListener(this)

        createByOthersItem = view.findViewById<ActionsFilterItemLayout>(IdRes.item_create_by_others)
        filterItems.add(createByOthersItem)
        createByOthersItem.bind(
            ActionFilterEntity(
                getString(StringRes.created_by_others),
                isTypeSelected(9),
                type = 9
            ),
            false
        )
        createByOthersItem.setOnClickListener(this)

        assignedToMeItem = view.findViewById(IdRes.item_assigned_to_me)
        filterItems.add(assignedToMeItem)
        assignedToMeItem.bind(
            ActionFilterEntity(
                getString(StringRes.assigned_to_me),
                isTypeSelected(10),
                type = 10
            )
        )
        assignedToMeItem.setOnClickListener(this)

        assignedToOthersItem = view.findViewById(IdRes.item_assigned_to_others)
        filterItems.add(assignedToOthersItem)
        assignedToOthersItem.bind(
            ActionFilterEntity(
                getString(StringRes.assigned_to_others),
                isTypeSelected(11),
                type = 11
            ),
            false
        )
        assignedToOthersItem.setOnClickListener(this)
    }

    /**
     * After any click both buttons are recalculated from the current checks plus the original
     * preselection.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            IdRes.item_acknowledge -> {
                acknowledgeItem.toggleChecked()
            }

            IdRes.item_approval -> {
                approvalItem.toggleChecked()
            }

            IdRes.item_esign -> {
                eSignItem.toggleChecked()
            }

            IdRes.item_file_request -> {
                fileRequestItem.toggleChecked()
            }

            IdRes.item_form_request -> {
                formRequestItem.toggleChecked()
            }

            IdRes.item_meeting_request -> {
                meetingRequestItem.toggleChecked()
            }

            IdRes.item_todo -> {
                todoItem.toggleChecked()
            }

            IdRes.item_transaction -> {
                transactionItem.toggleChecked()
            }

            IdRes.item_integration -> {
                integrationItem.toggleChecked()
            }

            // "Created by" and "assigned to" options are mutually exclusive
            IdRes.item_create_by_me -> {
                // Picking one side of a pair forces the other off, and clicking an already checked
                // side keeps it on, so a pair can only be emptied again through Clear All.
                createByMeItem.setChecked(true)
                createByOthersItem.setChecked(false)
            }

            IdRes.item_create_by_others -> {
                createByMeItem.setChecked(false)
                createByOthersItem.setChecked(true)
            }

            IdRes.item_assigned_to_me -> {
                assignedToMeItem.setChecked(true)
                assignedToOthersItem.setChecked(false)
            }

            IdRes.item_assigned_to_others -> {
                assignedToMeItem.setChecked(false)
                assignedToOthersItem.setChecked(true)
            }
        }

        // Apply stays enabled with nothing ticked if the caller had preselected codes, so the user
        // can apply an empty filter; e.g. entering with [6] and unticking it still allows
        // returning an empty array.
        applyButton.setEnabled(hasAnySelection() || !selectedTypes.isNullOrEmpty())
        setClearAllEnabled(hasAnySelection())
    }

    /**
     * Casts the host to AppCompatActivity, so the fragment must live in one; the Up arrow set here
     * is what produces android.R.id.home in onOptionsItemSelected.
     */
    private fun setupToolbar() {
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setClearAllEnabled(enabled: Boolean) {
        clearAllButton.setEnabled(enabled)
    }

    /**
     * Checks only the codes passed in on entry, not the items' current checked state; a null array
     * means false for every code.
     */
    private fun isTypeSelected(type: Int): Boolean {
        selectedTypes?.apply {
            // The return inside apply exits isTypeSelected itself, so the final false is reached
            // only when selectedTypes is null.
            return this.any { it == type }
        }

        return false
    }

    /**
     * The local list shadows the field, so the original preselection is left untouched while the
     * result is gathered.
     */
    private fun finishWithResult() {
        val selectedTypes = mutableListOf<Int>()
        filterItems.forEach { item ->
            if (item.isChecked) {
                selectedTypes.add(item.type)
            }
        }
        val resultIntent = Intent().apply {
            // An empty array is a valid result here, meaning every filter was cleared.
            putExtra("result", selectedTypes.toIntArray())
        }
        activity?.setResult(Activity.RESULT_OK, resultIntent)
        activity?.finish()
    }

    /**
     * True as soon as any registered item, visible or not, is checked.
     */
    private fun hasAnySelection(): Boolean {
        return filterItems.find { it.isChecked } != null
    }

    private fun clearAllFilters() {
        filterItems.forEach {
            it.setChecked(false)
        }
        // After clearing, Apply stays enabled only if codes were preselected, so applying then
        // sends an empty array that removes the caller's earlier filter.
        applyButton.setEnabled(!selectedTypes.isNullOrEmpty())
        setClearAllEnabled(false)
    }
}

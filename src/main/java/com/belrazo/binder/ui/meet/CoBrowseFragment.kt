/*
 * Hosts a co-browse content view supplied by CoBrowsePresenter, plus pen, arrow, eraser and tabs
 * buttons and a picker for who controls the session. The presenter is built in onCreate and
 * released in onDestroy. Its attachView runs at the end of onViewCreated and detachView in
 * onDestroyView, so showItem and onPageSelected callbacks arrive only while the views are bound.
 * Tool clicks send a tool number to the presenter through setPosition: 0 clears the tool, 1 is
 * pen, 2 is arrow, and 3 is sent after erase-all is confirmed. Tool reports come back through
 * onPageSelected, which keeps at most one button highlighted in selectedToolButton. Picking a name
 * in the presenter menu sets presenter.currentItem, and the resulting controller change returns
 * through showItem.
 */
package com.belrazo.binder.ui.meet

import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import base.BaseFragment
import app.config.ColorRes
import app.config.ColorRes2
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.core.AppContext
import app.util.SnackbarUtils
import app.util.UserNameUtil
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.SurfaceColors
import app.model.SessionParticipant as SessionRoster
import com.belrazo.binder.ui.common.DialogFragmentBase
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator

class CoBrowseFragment : BaseFragment(), CoBrowseView {

    private lateinit var contentContainer: CoordinatorLayout

    private lateinit var presenterGroup: View
    private lateinit var viewerPresenterGroup: View
    private lateinit var presenterNameView: TextView
    private lateinit var viewerPresenterNameView: TextView
    private lateinit var penButton: ImageView
    private lateinit var arrowButton: ImageView
    private lateinit var eraserButton: ImageView
    private lateinit var tabsButton: ImageView

    private lateinit var presenterDropDownImageView: ImageView

    /**
     * The one highlighted tool button, or null when none is; only selectTool writes it.
     */
    private var selectedToolButton: ImageView? = null

    private lateinit var presenter: CoBrowsePresenter

    /**
     * Recolors a tool button's icon and background with two solid tints that swap places; it keeps
     * no state, so the companion shares one instance.
     */
    private class ToolHighlighter {

        private fun applyHighlight(view: ImageView, highlighted: Boolean) {
            // LightingColorFilter multiplies RGB by black and then adds the given color, so every
            // pixel becomes that solid color while keeping its alpha; both colors are resolved
            // from the view's theme on each call.
            val lightFilter = LightingColorFilter(Color.BLACK, MaterialColors.getColor(view, ColorRes.accentColor))
            val darkFilter = LightingColorFilter(Color.BLACK, MaterialColors.getColor(view, ColorRes.sideNavColor))
            // Highlighted buttons get a side-nav-colored icon on an accent background;
            // unhighlighted ones get the reverse.
            if (highlighted) {
                applyFilters(view, darkFilter, lightFilter)
            } else {
                applyFilters(view, lightFilter, darkFilter)
            }
        }

        private fun applyFilters(
            view: ImageView,
            viewFilter: ColorFilter,
            addFilter: ColorFilter
        ) {
            view.colorFilter = viewFilter
            // Requires the button to have a non-null background drawable.
            view.background.colorFilter = addFilter
        }

        fun highlight(view: ImageView, highlighted: Boolean) {
            applyHighlight(view, highlighted)
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_cobrowse, container, false)
    }


    /**
     * Reached when the provider asks for a URL to be opened; it starts StartCoBrowseFragment in a
     * stacked activity with open_url set to true.
     */
    override fun onMeetClosed() {
        val bundle = Bundle().apply {
            putBoolean("open_url", true)
        }
        ActivityNavigator.startFragment(
            activity,
            MXStackActivity::class.java,
            StartCoBrowseFragment::class.java.name,
            bundle
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ViewGroup>(IdRes.cobrowse_root)
            .setBackgroundColor(SurfaceColors.SURFACE_2.getColor(requireContext()))
        contentContainer = view.findViewById(IdRes.cobrowse_content_group)

        penButton = view.findViewById(IdRes.cobrowse_ctrl_pen)
        arrowButton = view.findViewById(IdRes.cobrowse_ctrl_arrow)
        eraserButton = view.findViewById(IdRes.cobrowse_ctrl_eraser)
        tabsButton = view.findViewById(IdRes.cobrowse_ctrl_tabs)
        presenterGroup = view.findViewById(IdRes.cobrowse_presenter_presenter_group)

        presenterNameView = view.findViewById(IdRes.cobrowse_presenter_presenter_name)
        presenterDropDownImageView = view.findViewById(IdRes.cobrowse_presenter_dropdown)
        viewerPresenterGroup = view.findViewById(IdRes.cobrowse_viewer_presenter_group)
        viewerPresenterNameView = view.findViewById(IdRes.cobrowse_viewer_presenter_name)

        // The content view comes from the provider through the presenter, which outlives this
        // fragment's views, so the same view is added again on each onViewCreated.
        val contentView = presenter.getContentView()

        val context = contentView.context
        // When the content view was built on a MutableContextWrapper, its base is pointed at the
        // current activity rather than whichever context it held before.
        if (context is MutableContextWrapper && activity != null) {
            context.baseContext = activity
        }
        // addView throws if the content view still has a parent; onDestroyView removes it, and
        // this clears anything else left in the container.
        contentContainer.removeAllViews()
        // -1 is MATCH_PARENT for both width and height.
        val containerParams = CoordinatorLayout.LayoutParams(-1, -1)
        contentContainer.addView(contentView, containerParams)
        val layoutParams = contentContainer.layoutParams as ConstraintLayout.LayoutParams
        // Pushes the content below the status bar; the cast requires the container's parent to be
        // a ConstraintLayout.
        layoutParams.topMargin = statusBarHeight
        contentContainer.layoutParams = layoutParams

        // All three tool buttons start unhighlighted; attachView below then fetches the provider's
        // current tool, and onPageSelected highlights the matching button.
        highlighter.highlight(penButton, false)
        penButton.setOnClickListener { onPenClick(it) }

        highlighter.highlight(arrowButton, false)
        arrowButton.setOnClickListener { onArrowClick(it) }

        highlighter.highlight(eraserButton, false)
        eraserButton.setOnClickListener { onEraserClick(it) }

        tabsButton.setOnClickListener { onTabsClick(it) }

        presenterGroup.setOnClickListener(this::onPresenterGroupClick)

        // Kept last because attachView calls showItem and requests the tool, and both touch the
        // views bound above.
        presenter.attachView(this)
    }

    private fun onPresenterGroupClick(view: View) {
        showPresenterMenu()
        // The arrow is flipped while the menu is open; onPresenterMenuDismiss turns it back.
        presenterDropDownImageView.rotation = 180f
    }

    /**
     * The answer arrives in onDialogResult, which recognizes this dialog by the erase_all_dialog
     * tag.
     */
    private fun showEraseAllDialog() {
        val activity = activity ?: return
        val builder = DialogFragmentBase.Builder(activity)
        builder
            .setTitle(StringRes.erase_all_title)
            .setMessage(StringRes.erase_all_message)
            .setPositiveButton(StringRes.erase_all_confirm, this, AppContext.getMembership(ColorRes2.erase_all_button))
            .setNegativeButton(StringRes.cancel, this)
        showDialog(builder.build(), "erase_all_dialog")
    }

    private fun showPresenterMenu() {
        val activity = requireContext()
        val popup = PopupMenu(activity, presenterGroup)
        val menu = popup.menu
        // items builds a new sorted list on each read, so this snapshot goes to the click listener
        // and menu ids stay valid indices into the same list.
        val items = presenter.items
        val currentItem = presenter.currentItem
        for (i in items.indices) {
            val roster = items[i]
            val myself = roster.isMyself
            var name = UserNameUtil.getActorFullName(roster)
            if (myself) {
                name = getString(StringRes.roster_name_me_format, name)
            }
            // The participant currently in control gets a check-mark prefix.
            if (roster.id == currentItem.id) {
                name = "\u2713 $name"
            }
            // The menu item id is the list index, which onPresenterMenuItemClick reads back.
            menu.add(Menu.NONE, i, Menu.NONE, name)
        }

        popup.setOnMenuItemClickListener { item -> onPresenterMenuItemClick(items, item) }
        popup.setOnDismissListener { popup -> onPresenterMenuDismiss(popup) }
        popup.show()
    }

    /**
     * The top of the window's visible display frame, recomputed on every read and used as the
     * status bar height.
     */
    private val statusBarHeight: Int
        get() {
            val rectangle = Rect()
            val window = requireActivity().window
            window.decorView.getWindowVisibleDisplayFrame(rectangle)
            return rectangle.top
        }

    /**
     * Toggles the highlight. Clicking the highlighted button clears the selection; otherwise the
     * old button is unhighlighted and the new one takes over. For example, with pen selected, an
     * arrow click turns pen off and arrow on, leaving selectedToolButton = arrowButton.
     */
    private fun selectTool(view: ImageView) {
        val selected = selectedToolButton
        if (selected == view) {
            highlighter.highlight(view, false)
            selectedToolButton = null
        } else {
            if (selected != null) {
                highlighter.highlight(selected, false)
            }
            highlighter.highlight(view, true)
            selectedToolButton = view
        }
    }

    private fun onPenClick(v: View) {
        // The selection is read before selectTool changes it: a second click on an active pen
        // sends 0 to clear the tool, and a first click sends 1.
        val position = if (selectedToolButton == penButton) 0 else 1;
        presenter.setPosition(position)
        selectTool(penButton)
    }

    private fun onArrowClick(v: View) {
        // Same toggle as the pen, using tool number 2.
        val position = if (selectedToolButton == arrowButton) 0 else 2;
        presenter.setPosition(position)
        selectTool(arrowButton)
    }

    private fun onEraserClick(v: View) {
        // The eraser is never selected here; its highlight comes only from onPageSelected with
        // tool 3.
        showEraseAllDialog()
    }

    private fun onTabsClick(v: View) {
        ActivityNavigator.startFragment(
            activity,
            MXStackActivity::class.java,
            CoBrowseTabsFragment::class.java.name,
            null
        )
    }

    override fun onDialogResult(dialog: DialogFragmentBase) {
        super.onDialogResult(dialog)
        if ("erase_all_dialog" == dialog.tag) {
            // 3 is the tool number that onPageSelected maps to the eraser button.
            presenter.setPosition(3)
        }
    }

    private fun onPresenterMenuItemClick(items: List<SessionRoster>, item: MenuItem): Boolean {
        val index = item.itemId
        val roster = items[index]
        // This only asks the provider to switch controller; the labels change when the
        // controller-change event reaches showItem.
        presenter.currentItem = roster
        return true
    }

    private fun onPresenterMenuDismiss(popup: PopupMenu) {
        presenterDropDownImageView.rotation = 0f
    }

    /**
     * Called with showMessage false on attach and true on controller changes. Tabs are enabled
     * only while this user is in control.
     */
    override fun showItem(item: SessionRoster, showMessage: Boolean) {
        val isSelf = item.isMyself
        if (isSelf) {
            tabsButton.isEnabled = true
            presenterNameView.setText(StringRes.presenter_me)
            viewerPresenterNameView.setText(StringRes.presenter_me)
            if (showMessage) {
                SnackbarUtils.showSnackbarRes(contentContainer, StringRes.controller_changed_to_me, -1)
            }
        } else {
            tabsButton.isEnabled = false
            val name = UserNameUtil.getActorFullName(item)
            viewerPresenterNameView.text = name
            presenterNameView.text = name
            if (showMessage) {
                val content = getString(StringRes.controller_changed_format, name)
                SnackbarUtils.showSnackbar(contentContainer, content, -1)
            }
        }
        // isReady is fixed when the presenter is built: true shows the clickable picker group, and
        // false shows the viewer label group.
        if (presenter.isReady) {
            presenterGroup.visibility = View.VISIBLE
            viewerPresenterGroup.visibility = View.GONE
        } else {
            presenterGroup.visibility = View.GONE
            viewerPresenterGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Maps a provider tool number to a button: 1 is pen, 2 is arrow, 3 is eraser, and anything
     * else is none.
     */
    override fun onPageSelected(position: Int) {
        val view: ImageView? = when (position) {
            1 -> penButton
            2 -> arrowButton
            3 -> eraserButton
            else -> {
                null
            }
        }
        // selectTool toggles, so a repeated report for the already highlighted button must return
        // here rather than switch it off.
        if (selectedToolButton == view) return
        if (view == null) {
            // Reaching here with no button means a button is still selected, since null == null
            // would have returned above; the !! operand is therefore non-null, and selectTool
            // clears it.
            selectTool(selectedToolButton!!)
        } else {
            selectTool(view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter lives from onCreate to onDestroy, across view recreations; start registers
        // it on MeetEventBus.
        presenter = CoBrowsePresenterImpl(
            LiveMeetManager.getInst().coBrowseProvider
        )
        presenter.start(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the shared content view so the next onViewCreated can add it again, then stops
        // view callbacks.
        contentContainer.removeAllViews()
        presenter.detachView()
    }

    companion object {
        private val highlighter = ToolHighlighter()

        /** The co-browse screen, with the e-sign screen's extras as its arguments. */
        @JvmStatic
        fun newInstance(args: Bundle?): CoBrowseFragment {
            val fragment = CoBrowseFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Shows the virtual backgrounds that the view model loads and lets the user pick one, then applies
 * it from a Set button in the toolbar. The view model's stateLiveData drives the screen. State 3
 * fills the adapter with the view model's uris and saved index. State 4 shows an error dialog that
 * closes the activity. Any other value, null included, shows the spinner. The adapter reports
 * selection changes through pageListener, which enables Set only when the picked row differs from
 * the saved one. Pressing Set applies the adapter's selected position and finishes the activity.
 */
package com.belrazo.binder.ui.meet

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.belrazo.binder.ui.widget.MenuButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import res.R

class VirtualBackgroundFragment : BaseFragment() {
    private val viewModel: VirtualBackgroundsViewModel by viewModels()
    private lateinit var actionView: View
    /**
     * The second value is compared with the saved index. This reads the lateinit actionView, which
     * is only set in onCreateMenu, so a call made before the menu is built throws.
     */
    private val pageListener: IntPairListener = object : IntPairListener {
        override fun onPairChanged(first: Int, second: Int) {
            actionView.isEnabled = second != viewModel.selectedIndex
        }
    }
    private val adapter = VirtualBackgroundAdapter(pageListener)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        val loadingView = view.findViewById<ProgressBar>(R.id.vvb_loading)
        val recyclerView = view.findViewById<RecyclerView>(R.id.vvb_list)
        recyclerView.adapter = adapter

        // The provider is bound to the view lifecycle at RESUMED, so it is removed once the view
        // drops below that state and a recreated view does not stack providers.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                val itemId = menuItem.itemId
                // Every item returns true and consumes the click, but only Home finishes the
                // activity.
                if (itemId == android.R.id.home) {
                    requireActivity().finish()
                }
                return true
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.clear()
                menuInflater.inflate(R.menu.virtualBackgroundMenu, menu)

                val context = requireContext()
                // The button starts disabled and stays that way until pageListener reports a pick
                // other than the saved index.
                val btn = MenuButton(context)
                btn.text = getString(R.string.Set)
                btn.isEnabled = false
                btn.setOnClickListener { _: View? ->
                    viewModel.applyBackground(adapter.selectedPosition)
                    requireActivity().finish()
                }
                actionView = btn

                val item = menu.findItem(R.id.setMenuItem)
                item.setActionView(actionView)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        viewModel.stateLiveData.observe(viewLifecycleOwner, Observer { state: Int? ->
            updateLoadingState(loadingView, recyclerView, state)
        })
        // init runs only when no state has been posted yet, so a view model kept across recreation
        // does not load again.
        if (viewModel.stateLiveData.value == null) {
            viewModel.init()
        }
    }

    private fun updateLoadingState(loadingView: ProgressBar, recyclerView: RecyclerView, state: Int?) {
        when (state) {
            3 -> {
                loadingView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                adapter.items = viewModel.uris
                adapter.selectedIndex = viewModel.selectedIndex
                // A full refresh is needed because both the list and the highlighted index can
                // change at once.
                adapter.notifyDataSetChanged()
            }
            4 -> {
                loadingView.visibility = View.GONE
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.errorTitle)
                    .setMessage(R.string.errorMessage)
                    .setPositiveButton(R.string.ok) { dialog: DialogInterface, which: Int -> onErrorDialogClick(dialog, which) }
                    .setCancelable(false)
                    .show()
            }
            else -> {
                loadingView.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }
        }
    }

    private fun onErrorDialogClick(dialog: DialogInterface, which: Int) {
        requireActivity().finish()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.virtualBackgroundFragment, container, false)
    }
}

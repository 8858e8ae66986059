/*
 * Shows a two-row radio list for choosing the share link type, backed by an activity-scoped
 * BinderMembersViewModel. A click only asks the view model to update the type. The radio check
 * moves when the observed type changes and reaches OptionsAdapter.selectType. A second observer on
 * the share-link status toggles the progress bar and, on status 300, reapplies the view model's
 * current type.
 */
package members.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import base.BaseFragment

internal class OptionsFragment : BaseFragment() {

    private val viewModel by activityViewModels<BinderMembersViewModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(LayoutRes.fragment_options, container, false)

        // Setup ToolBar
        val toolbar = root.findViewById<Toolbar>(IdRes.toolbar)
        toolbar.setNavigationOnClickListener { onNavigateBack(it) }
        // The type must already hold a value when the view is created, because !! throws
        // otherwise. That value seeds the adapter's initial selection.
        val origin = viewModel.getShareLinkType().value!!

        val adapter = OptionsAdapter(origin)
        root.findViewById<RecyclerView>(IdRes.rv_options).also { listView ->
            listView.layoutManager = LinearLayoutManager(requireContext())
            listView.adapter = adapter
        }

        val progress = root.findViewById<ProgressBar>(IdRes.cpi_progress)
        viewModel.getShareLinkStatus().observe(viewLifecycleOwner) {
            onProgressChanged(progress, adapter, it)
        }
        // LiveData delivers its current value on observe, so this first call matches the seeded
        // selection and selectType returns early.
        viewModel.getShareLinkType().observe(viewLifecycleOwner) {
            onOptionTypeChanged(adapter, it)
        }
        return root
    }

    private fun onNavigateBack(v: View) {
        requireActivity().onBackPressed()
    }

    private fun onOptionTypeChanged(adapter: OptionsAdapter, it: Int?) {
        adapter.selectType(it!!)
    }

    private fun onProgressChanged(
        progress: ProgressBar,
        adapter: OptionsAdapter,
        status: Int?
    ) {
        // 100: request running; 300: restore the selection from the view model
        if (status != 100) {
            // Any status other than 100, null included, hides the bar.
            progress.visibility = View.GONE
        } else {
            progress.visibility = View.VISIBLE
        }
        if (status == 300) {
            // Reapplies the stored type. If it maps to the current selection, selectType does
            // nothing.
            adapter.selectType(viewModel.getShareLinkType().value!!)
        }
    }

    private inner class OptionsAdapter(type: Int) : RecyclerView.Adapter<OptionViewHolder>() {

        private var selectedType: Int = typeToIndex(type)

        override fun getItemCount(): Int {
            return 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(parent)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            if (position == 1) {
                holder.titleView.setText(StringRes.option_view_only_title)
                holder.subtitleView.setText(StringRes.option_view_only_desc)
            } else {
                holder.titleView.setText(StringRes.option_can_comment_title)
                holder.subtitleView.setText(StringRes.option_can_comment_desc)
            }

            // Exactly one row is checked: the one whose index equals selectedType.
            holder.radioButton.isChecked = selectedType == position
            holder.itemView.setOnClickListener { onOptionClick(position, it) }
        }

        fun selectType(type: Int) {
            val newSelected = typeToIndex(type)
            // Skipping an unchanged index avoids redundant redraws.
            if (selectedType == newSelected) {
                return
            }

            val oldSelected = selectedType
            selectedType = typeToIndex(type)

            // Both rows are refreshed so the old one unchecks and the new one checks. For example,
            // type 100 after type 0 updates rows 0 and 1.
            notifyItemChanged(oldSelected)
            notifyItemChanged(newSelected)
        }

        private fun onOptionClick(position: Int, view: View) {
            // This only tells the view model the type. The check itself changes only through the
            // type observer.
            viewModel.updateShareLinkType(indexToType(position))
        }

        // Share link type 100 is the second row, any other type the first
        private fun typeToIndex(type: Int): Int =
            when (type) {
                100 -> 1
                else -> 0
            }

        /**
         * Only row 1 maps back to 100 and any other row gives 0, so a type other than 0 or 100
         * does not survive a round trip.
         */
        private fun indexToType(index: Int): Int =
            when (index) {
                1 -> 100
                else -> 0
            }
    }

    private class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.item_option, parent, false)
    ) {
        val radioButton = itemView.findViewById<RadioButton>(IdRes.rb_select)
        val titleView = itemView.findViewById<TextView>(IdRes.tv_title)
        val subtitleView = itemView.findViewById<TextView>(IdRes.tv_subtitle)
    }
}
